package com.jalneren.platform.client.licence;

/** Het recht om te draaien. */
public enum LicenceState {
    /** Er is geen licentie. */
    NONE,
    /** De licentie is geldig. */
    VALID,
    /** Geldig, maar de licentie loopt binnenkort af. */
    EXPIRING_SOON,
    /** Er is geen bruikbare pas: nog niet opgehaald of niet op tijd verlengd. */
    PASS_ENDED_OFFLINE,
    /** De licentie is verlopen. */
    EXPIRED,
    /** De licentie is geblokkeerd. */
    BLOCKED,
    /** De licentie hoort bij een andere computer. */
    OTHER_COMPUTER,
    /** De juiste tijd is niet bekend. */
    TIME_UNKNOWN
}
