/*
 * Runs a modal setup dialog where the user picks a PKCS#11 library file and proxy settings,
 * persisted in a properties file in the user's home directory. The constructor builds the widgets,
 * then loads saved settings, falling back to a driver search when none are stored. run() blocks
 * until OK or Cancel hides the dialog. On OK it writes the settings back; on Cancel it restores
 * the library path and proxy config captured before showing. The result flag is shared between the
 * button handlers and run(), and OK only closes once the library file exists and proxy validation
 * returns no error key.
 */
package org.brirotra.dsa.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.brirotra.dsa.config.AppResources;
import org.brirotra.dsa.config.ProxyConfig;

public class SetupDialog extends JDialog
{
    /**
     * Joined to the user.home directory by getConfigFileName; the leading dot makes it a hidden
     * file on Unix-like systems.
     */
    private static final String CONFIG_FILE_NAME = ".smart_card_signer_applet.config";
    
    /**
     * Properties key that holds the chosen library path, written by saveSettings and read back by
     * loadSettings.
     */
    private static final String PKCS11_LIBRARY_FILE_NAME_KEY = "last-PKCS11-file-name";
        
    private static final String WINDOWS = "windows";
    
    private static final String SYSTEM32 = "System32";
    
    private JButton cancelButton;
    private JButton okButton;
    private PKCS11LibraryPanel libraryPanel;
    private NetworkPanel networkPanel;
    private JTabbedPane setupTabs;
    /**
     * Set by the OK and Cancel handlers and read by run() once the modal setVisible call returns.
     */
    private boolean result = false;
    private String osType;
    private Boolean windows;
    private String libFileExt;
    private String systemDir;
    private String fileSeparator;

    /** 
     * Creates new form SetupDialog 
     */
    public SetupDialog() {
        // Must run before loadSettings, which fills the panels created here and uses
        // fileSeparator.
        initComponents();
        try {
            loadSettings();
        } catch (IOException e) {
        }
    }
    
    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        AppResources appResources = AppResources.getInstance();
        
        // Read later by getConfigFileName, so it has to be set before the constructor calls
        // loadSettings.
        fileSeparator = appResources.getFileSeparator();
        
        setupTabs = new JTabbedPane();
        libraryPanel = new PKCS11LibraryPanel();
        networkPanel = new NetworkPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // Dispose rather than exit, so closing the dialog leaves the rest of the application
        // running.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setName("Form");
        setupTabs.setName("setupTabs");
        setupTabs.addTab(appResources.getString("libraryPanel.TabConstraints.tabTitle"), libraryPanel);
        
        networkPanel.setName("networkPanel");
        setupTabs.addTab(appResources.getString("networkPanel.TabConstraints.tabTitle"), networkPanel);
        okButton.setIcon(appResources.getIcon("okButton.icon"));
        okButton.setLabel(appResources.getString("okButton.label"));
        
        okButton.setName("okButton");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed();
            }
        });
        cancelButton.setIcon(appResources.getIcon("cancelButton.icon"));
        cancelButton.setText(appResources.getString("cancelButton.text"));
        cancelButton.setName("cancelButton");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed();
            }
        });
        // Tabs stretch horizontally from a preferred width of 519 with a fixed height of 290. The
        // buttons sit right-aligned below with an 18 pixel gap, and OK is pinned at 92 wide.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup()
                                                                                           .addContainerGap()
                                                                                           .add(layout.createParallelGroup(GroupLayout.LEADING)
                                                                                                      .add(setupTabs,
                                                                                                           GroupLayout.DEFAULT_SIZE,
                                                                                                           519,
                                                                                                           Short.MAX_VALUE).add(GroupLayout.TRAILING,
                                                                                                                                layout.createSequentialGroup()
                                                                                                                                      .add(cancelButton)
                                                                                                                                      .add(18, 18, 18)
                                                                                                                                      .add(okButton,
                                                                                                                                           GroupLayout.PREFERRED_SIZE,
                                                                                                                                           92,
                                                                                                                                           GroupLayout.PREFERRED_SIZE)))
                                                                                           .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup()
                                                                                          .addContainerGap()
                                                                                          .add(setupTabs,
                                                                                               GroupLayout.PREFERRED_SIZE,
                                                                                               290,
                                                                                               GroupLayout.PREFERRED_SIZE)
                                                                                          .addPreferredGap(LayoutStyle.UNRELATED)
                                                                                          .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                                                                                     .add(okButton)
                                                                                                     .add(cancelButton))
                                                                                          .addContainerGap(GroupLayout.DEFAULT_SIZE,
                                                                                                           Short.MAX_VALUE)));
        // Sizes the dialog to the preferred sizes set by the layout above.
        pack();
    }
    
    
    public boolean run() {
        // Remember old settings in case they will be overwritten by dialog.
        String oldLib = libraryPanel.getLibraryPath();
        // Cloned so the snapshot is a separate object from the one the network panel keeps
        // editing.
        ProxyConfig oldProxyCfg = (ProxyConfig) getProxyConfig().clone();
        
        // Modality is set before showing so setVisible blocks here until a handler calls
        // setVisible(false).
        setModal(true);
        setVisible(true);
        
        try {
            // A failed save shows a warning, but run() still returns true because the user
            // accepted the dialog.
            if (result) { 
                saveSettings();
            } else {
                // Puts back the values captured before showing, so edits made before Cancel are
                // discarded.
                libraryPanel.setLibraryPath(oldLib);
                networkPanel.setProxyConfig(oldProxyCfg);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), AppResources.getInstance().getString("error"),
                    JOptionPane.WARNING_MESSAGE);
        }
        
        return result;
    }
    
    
    /**
     * Validates in two steps and leaves the dialog open on either failure, so the user can correct
     * the input.
     */
    private void okButton_actionPerformed() {
        AppResources res = AppResources.getInstance();
                
        // Check PKCS#11 library path.
        String path = libraryPanel.getLibraryPath();
        if (new File(path).exists()) {
            
            // Validate proxy.
            String key = networkPanel.validateConfig();
            // A null key means the proxy settings are valid; otherwise the key names a resource
            // string describing the problem.
            if (key == null) {
                // Commits the panel's fields into its config before closing, so getProxyConfig and
                // saveSettings see the accepted values.
                networkPanel.updateConfig();
                result = true;
                setVisible(false);
            } else {
                String errorMsg = res.getString(key); 
                JOptionPane.showMessageDialog(this, errorMsg, res.getString("error"), JOptionPane.WARNING_MESSAGE);
            }
        } else {
            // The path is appended to the message so the user sees which file was not found.
            JOptionPane.showMessageDialog(this, res.getString("file_not_found") + path, 
                    res.getString("error"),  
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private void cancelButton_actionPerformed() {
        result = false;
        setVisible(false);
    }
    
    
    /**
     * Get the name of Java properties file.
     * 
     * @return File name
     */
    private String getConfigFileName() {
        // For example, home /home/u with separator "/" gives
        // /home/u/.smart_card_signer_applet.config.
        String configFileName = System.getProperty("user.home")
                + fileSeparator
                + CONFIG_FILE_NAME;
                
        return configFileName;
    }
    
    
    /**
     * A missing file triggers the driver search. Other read errors propagate to the constructor
     * after the stream is closed.
     */
    private void loadSettings() throws IOException {
        String configFileName = getConfigFileName();
        
        // Load properties from property file.
        FileInputStream configFileStream = null;
        try {
            configFileStream = new FileInputStream(configFileName);
            Properties configProps = new Properties();
            configProps.load(configFileStream);
            
            String lastLibraryFileName = configProps.getProperty(PKCS11_LIBRARY_FILE_NAME_KEY);
            // A stored path wins. Without one, the library panel searches for an installed driver
            // instead.
            if (lastLibraryFileName != null) {
                libraryPanel.setLibraryPath(lastLibraryFileName);
            } else {
                libraryPanel.findExistingDriver();
            }
            
            // Proxy settings come from the same properties object, so one file holds both tabs'
            // data.
            networkPanel.setProxyConfig(new ProxyConfig(configProps));
        
        } catch (FileNotFoundException e) {
            // Try to find driver already on PC.
            libraryPanel.findExistingDriver();
            // The finally block still runs here, but the stream is null because opening the file
            // is what failed.
            return;
        } finally {
            if (configFileStream != null) {
                configFileStream.close();
            }
        }
    }
    
    
    /**
     * Rebuilds the properties from scratch and overwrites the whole file, so it holds only the
     * library key plus whatever the proxy config saves.
     */
    public void saveSettings() throws IOException {
        
        Properties configProps = new Properties();
        
        String currentLibraryFileName = libraryPanel.getLibraryPath();
        configProps.setProperty(PKCS11_LIBRARY_FILE_NAME_KEY, currentLibraryFileName);
        
        ProxyConfig proxCfg = networkPanel.getProxyConfig();
        // The proxy config adds its own keys to the same properties object that already holds the
        // library path.
        proxCfg.save(configProps);
        
        String configFileName = getConfigFileName();
        FileOutputStream configFileStream = new FileOutputStream(configFileName);
        try {
            configProps.store(configFileStream, "");
        } finally {
            // Closed in finally so the file handle is released even when store throws.
            configFileStream.close();
        }
    }
    
    
    /**
     * Reads the panel directly, so after run() it gives the accepted path or the restored one.
     */
    public String getLibraryPath() {
        return libraryPanel.getLibraryPath();
    }
    
    
    /**
     * Returns the network panel's current config; run() clones it before showing so a Cancel can
     * restore it.
     */
    public ProxyConfig getProxyConfig() {
        return networkPanel.getProxyConfig();
    }
}
