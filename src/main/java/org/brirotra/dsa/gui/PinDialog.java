/*
 * Asks for a smart card PIN in a modal dialog, first making sure a library path and proxy settings
 * are known. Those two values are static, so once any PinDialog has obtained them from a
 * SetupDialog, later dialogs and the static getters share them. run shows the dialog and returns
 * true only when OK was pressed with a non-blank PIN; the caller then reads the PIN with
 * getSmartCardPINCode. The setup button reopens SetupDialog to change the shared settings while
 * the PIN dialog is open.
 */
package org.brirotra.dsa.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.brirotra.dsa.config.AppResources;
import org.brirotra.dsa.config.ProxyConfig;

public class PinDialog extends JDialog{

    /**
     * Static, so it is shared by all instances and readable without one through getLibraryFileName
     * and getProxyConfig.
     */
    private  static String libraryPath;
    private  static ProxyConfig proxyConfig;
    /**
     * The OK and Cancel handlers set this, and run reads it once the modal dialog closes; closing
     * the window by its frame leaves it unchanged.
     */
    private boolean result = false;

    public PinDialog() {
        initComponents();
    }

    private void initComponents() {
        okButton = new JButton();
        cancelButton = new JButton();
        setupButton = new JButton();
        pinField = new JPasswordField();
        pinLabel = new JLabel();
        
        // Disposing on close ends the blocking setVisible call in run, just as the buttons'
        // setVisible(false) does.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setName("Form");  // NOI18N

        AppResources resourceMap = AppResources.getInstance();

        okButton.setIcon(resourceMap.getIcon("okButton.icon")); // NOI18N
        okButton.setLabel(resourceMap.getString("okButton.label"));
        okButton.setName("okButton"); // NOI18N
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed();
            }
        });

        cancelButton.setIcon(resourceMap.getIcon("cancelButton.icon")); // NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text"));
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed();
            }
        });

        setupButton.setIcon(resourceMap.getIcon("setupButton.icon")); // NOI18N
        setupButton.setText(resourceMap.getString("setupButton.text")); // NOI18N
        setupButton.setToolTipText(resourceMap.getString("setupButton.tooltip.text")); // NOI18N
        setupButton.setName("setupButton"); // NOI18N
        setupButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setupButton_ActionPerformed();
            }
        });

        pinField.setName("pinField"); // NOI18N

        pinLabel.setFont(resourceMap.getFont("pinLabel.font")); // NOI18N

        pinLabel.setIcon(resourceMap.getIcon("pinLabel.icon")); // NOI18N
        pinLabel.setText(resourceMap.getString("pinLabel.text"));
        pinLabel.setName("pinLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap(18, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(setupButton, 0, 0, Short.MAX_VALUE)
                        .add(30, 30, 30)
                        .add(cancelButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(okButton, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .add(pinLabel, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(pinField, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                        .add(6, 6, 6)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(pinField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(pinLabel, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(okButton)
                        .add(cancelButton))
                    .add(setupButton))
                .addContainerGap())
        );

        pack();
    }

    public boolean run()
    {
        // Because && binds tighter than ||, setup(false) runs only when the path or the proxy
        // config is still unset. If setup fails, the dialog is not shown and run returns false. On
        // a modal dialog setVisible(true) blocks until a handler hides it, so result already holds
        // the user's choice when it is returned.
        if (libraryPath != null && proxyConfig!= null  || setup(false)) {
            setModal(true);
            setVisible(true);
            return result;
        }
        return false;

    }

    private void okButton_actionPerformed() {
        AppResources res = AppResources.getInstance();
        String pin = pinField.getText();
        // A blank or whitespace-only PIN shows a warning and keeps the dialog open, with result
        // left unchanged.
        if ("".equals(pin.trim())){
            JOptionPane.showMessageDialog(this, res.getString("enter_pin"), res.getString("error"), JOptionPane.WARNING_MESSAGE);
        } else{
            result = true;
            setVisible(false);
        }

    }

    private void cancelButton_actionPerformed() {
        result = false;
        setVisible(false);

    }

    private void setupButton_ActionPerformed() {

        // Always shows the setup dialog; its return value is ignored, so a cancelled setup keeps
        // the earlier settings.
        setup(true);


    }
    /**
     * With required false, a non-blank library path already known to a new SetupDialog is taken,
     * together with its proxy config, without showing anything. Otherwise, or when that path is
     * blank, the setup dialog is run. Its values are copied only when the user confirms, and it is
     * disposed whether or not they do.
     */
    private boolean setup(boolean required)
    {

        SetupDialog setupDialog = new SetupDialog();
        if (!required)
        {
            String path = setupDialog.getLibraryPath();
            if ( path != null && !"".equals(path.trim())) {
                PinDialog.libraryPath = path;
                proxyConfig = setupDialog.getProxyConfig();
                return true;
            }
        }

        try {

            boolean dialogConfirmed = setupDialog.run();
            if (!dialogConfirmed) {
                return false;
            }

            PinDialog.libraryPath = setupDialog.getLibraryPath();
            proxyConfig = setupDialog.getProxyConfig();

        } finally {
            setupDialog.dispose();
        }
        return true;


    }

    public static String getLibraryFileName()
    {
        return PinDialog.libraryPath;
    }

    public static ProxyConfig getProxyConfig() {
        return proxyConfig;
    }


    /**
     * Builds the string from the field's char array at call time, so it still returns the typed
     * PIN after the dialog has been hidden.
     */
    public String getSmartCardPINCode()
    {
        return new String(pinField.getPassword());
    }

    private JButton okButton;
    private JButton cancelButton;
    private JButton setupButton;
    private JPasswordField pinField;
    private JLabel pinLabel;



}
