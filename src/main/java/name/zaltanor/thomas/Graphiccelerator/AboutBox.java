package name.zaltanor.thomas.Graphiccelerator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Sample about box.
 */

class AboutBox extends JFrame {
    /**
    * Application interface.
    */
    private final Application app;
    /**
    * Component declarations.
    */
    private JLabel descriptionLabel;
    
    private JLabel copyrightLabel;
    private JLabel softwareNameLabel;
    private JLabel thanksLabel;

    private JLabel versionLabel;

    private JLabel warrantyLabel;

    /**
    * Creates a new about box.
    * @param appli application interface.
    */

    AboutBox(final Application appli) {
        // `initComponents` must run before the centering below, because `getWidth` and `getHeight`
        // stay zero until `pack` has sized the frame.
        this.app = appli;
        this.initComponents();

        // Center the window.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer division centers the frame; for example, a 1920x1080 screen and a 400x300 frame
        // give location (760, 390).
        this.setLocation((screenSize.width - this.getWidth()) / 2, (screenSize.height - this.getHeight()) / 2);
    }

    /**
     * Builds the about box.
     */
    private void initComponents() {

        this.softwareNameLabel = new JLabel();
        this.descriptionLabel = new JLabel();
        this.versionLabel = new JLabel();
        this.warrantyLabel = new JLabel();
        this.thanksLabel = new JLabel();
        this.copyrightLabel = new JLabel();

        // One column of rows: each label gets `gridx` 0 and the next `gridy` from 0 to 5, so they
        // stack top to bottom in the order added.
        this.getContentPane().setLayout(new GridBagLayout());

        // On close, Swing first notifies the listener added below, which hides the frame, and then
        // disposes the frame under this setting.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setName("");
        this.setResizable(false);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // If no font family with this name is installed, Java falls back to its default Dialog
        // font; only the style and size are sure to apply.
        this.softwareNameLabel.setFont(new Font("Application", Font.BOLD, 15));
        // Unlike the other labels, the product name is a fixed literal and is not looked up in the
        // resources.
        this.softwareNameLabel.setText("Graphiccelerator");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The top inset sets the gap above each row, and 15 pixels on the left and right keep the
        // text off the frame edges.
        gridBagConstraints.insets = new Insets(20, 15, 0, 15);
        this.getContentPane().add(this.softwareNameLabel, gridBagConstraints);

        this.descriptionLabel.setFont(new Font("Application", Font.BOLD, 12));
        this.descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.descriptionLabel.setText(Application.resources.getString("descriptionLabel"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(12, 15, 0, 15);
        this.getContentPane().add(this.descriptionLabel, gridBagConstraints);

        this.versionLabel.setFont(new Font("Application", Font.PLAIN, 12));
        this.versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.versionLabel.setText(Application.resources.getString("version"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(25, 15, 0, 15);
        this.getContentPane().add(this.versionLabel, gridBagConstraints);

        this.warrantyLabel.setFont(new Font("Application", Font.PLAIN, 10));
        this.warrantyLabel.setText(Application.resources.getString("warrantyLabel"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(20, 15, 0, 15);
        this.getContentPane().add(this.warrantyLabel, gridBagConstraints);

        this.thanksLabel.setFont(new Font("Default", Font.PLAIN, 11));
        this.thanksLabel.setText(Application.resources.getString("thanksLabel"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(15, 15, 0, 15);
        this.getContentPane().add(this.thanksLabel, gridBagConstraints);

        this.copyrightLabel.setFont(new Font("Default", Font.PLAIN, 12));
        this.copyrightLabel.setText(Application.resources.getString("copyrightLabel"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        this.getContentPane().add(this.copyrightLabel, gridBagConstraints);

        // `pack` sizes the non-resizable frame to the labels' preferred sizes, so longer resource
        // texts make a wider window.
        this.pack();
    }

    /**
    * Hides the window.
    * @param evt the window closing event.
    */

    private void exitForm(final WindowEvent evt) {
        // This only hides the window.
        this.setVisible(false);
    }
}
