/*
 * Shows startup progress either as a small undecorated Swing window or, when headless, as console
 * lines. The constructor queues the window build on the Swing event thread, and update posts its
 * text and bar changes to that same thread, so they run after the build. error hides the window
 * and blocks on a modal dialog; close disposes the frame.
 */
package com.jalneren.platform.client.boot;

import com.jalneren.platform.client.update.Progress;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The Boot's progress window: one small Swing window with text and bar. Headless,
 * the text lines go to the console instead, so scripts still see what happens.
 */
final class ProgressWindow implements Progress, AutoCloseable {

    private final boolean headless;
    private JFrame frame;
    private JLabel label;
    private JProgressBar bar;
    /**
     * Starts empty so the first headless text is printed; after that, the same text sent again in
     * a row is printed only once.
     */
    private String lastText = "";

    ProgressWindow(boolean headless) {
        this.headless = headless;
        if (headless) return;
        // The fields are filled on the event thread, so they stay null until this task has run.
        SwingUtilities.invokeLater(() -> {
            frame = new JFrame("NosTale Manager");
            // No title bar and no close button.
            frame.setUndecorated(true);
            JPanel panel = new JPanel(new BorderLayout(0, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
            label = new JLabel("Starting NosTale Manager");
            bar = new JProgressBar();
            bar.setIndeterminate(true);
            panel.add(label, BorderLayout.NORTH);
            panel.add(bar, BorderLayout.SOUTH);
            frame.setContentPane(panel);
            frame.setPreferredSize(new Dimension(380, 90));
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    @Override
    public void update(String text, long done, long total) {
        if (headless) {
            if (!text.equals(lastText)) { System.out.println(text); lastText = text; }
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // The window is not built yet.
            if (label == null) return;
            label.setText(text);
            if (total > 0) {
                bar.setIndeterminate(false);
                bar.setMaximum(1000);
                // The bar is scaled to 1000 steps, so done 250 of total 1000 gives 250; Math.min
                // caps an overshoot such as 1200 of 1000 at 1000. A total of zero or less keeps
                // the bar indeterminate.
                bar.setValue((int) Math.min(1000, done * 1000 / total));
            } else bar.setIndeterminate(true);
        });
    }

    void error(String message) {
        if (headless) { System.err.println(message); return; }
        try {
            // invokeAndWait makes error wait until the dialog is dismissed; if that wait fails,
            // the message still reaches stderr.
            SwingUtilities.invokeAndWait(() -> {
                if (frame != null) frame.setVisible(false);
                JOptionPane.showMessageDialog(null, message, "NosTale Manager",
                        JOptionPane.ERROR_MESSAGE);
            });
        } catch (Exception e) {
            System.err.println(message);
        }
    }

    @Override
    public void close() {
        if (headless) return;
        // Queued after the build task, so a close that comes early still finds the frame once it
        // exists.
        SwingUtilities.invokeLater(() -> { if (frame != null) frame.dispose(); });
    }
}
