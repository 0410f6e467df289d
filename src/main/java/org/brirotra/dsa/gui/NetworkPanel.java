/*
 * Edits a ProxyConfig through two radio buttons, direct or via proxy, and HTTP host and port
 * fields. The config is held by reference: the radio buttons write its useProxy flag at once,
 * while host and port are copied in only by updateConfig. setButtons reads the flag back to select
 * the matching button and unlock or lock the host and port inputs, so the widgets follow the
 * config. Callers are expected to run validateConfig before updateConfig, because updateConfig
 * parses the port without catching errors.
 */
package org.brirotra.dsa.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.brirotra.dsa.config.AppResources;
import org.brirotra.dsa.config.ProxyConfig;

public class NetworkPanel extends JPanel implements ActionListener {
    private JLabel setupProxyLabel;
    private JRadioButton dirConButton;
    private JRadioButton proxyConButton;
    private JLabel httpHostLabel;
    private JTextField httpHostTextField;
    private JLabel httpPortLabel;
    private JTextField httpPortTextField;
    /**
     * Shared with the code that supplied it, so changes made here are visible to that code without
     * a copy step.
     */
    private ProxyConfig proxyConfig;

    /**
     * The given config is kept and edited in place, not copied, and shown as setProxyConfig shows it.
     */
    public NetworkPanel(ProxyConfig proxyCfg) {
        // initComponents must run first, because setProxyConfig writes to the text fields and
        // buttons it creates.
        initComponents();
        setProxyConfig(proxyCfg);
    }

    /**
     * Starts from a fresh ProxyConfig; setButtons is not called here, so the widgets keep their
     * default state until a button is clicked or setProxyConfig is called.
     */
    public NetworkPanel() {
        proxyConfig = new ProxyConfig();
        initComponents();
    }

    private void initComponents() {
        setupProxyLabel = new JLabel();
        dirConButton = new JRadioButton();
        proxyConButton = new JRadioButton();
        httpHostLabel = new JLabel();
        httpHostTextField = new JTextField();
        httpPortLabel = new JLabel();
        httpPortTextField = new JTextField();
        
        AppResources resourceMap = AppResources.getInstance();

        setupProxyLabel.setFont(resourceMap.getFont("setupProxyLabel.font")); // NOI18N
        setupProxyLabel.setText(resourceMap.getString("setupProxyLabel.text")); // NOI18N
        setupProxyLabel.setName("setupProxyLabel"); // NOI18N

        dirConButton.setFont(resourceMap.getFont("dirConButton.font")); // NOI18N
        dirConButton.setText(resourceMap.getString("dirConButton.text")); // NOI18N
        dirConButton.setName("dirConButton"); // NOI18N
        // actionPerformed tells the two buttons apart by these command strings, not by the button
        // objects.
        dirConButton.setActionCommand("directConnected");
        dirConButton.addActionListener(this);

        proxyConButton.setFont(resourceMap.getFont("proxyConButton.font")); // NOI18N
        proxyConButton.setText(resourceMap.getString("proxyConButton.text")); // NOI18N
        proxyConButton.setName("proxyConButton"); // NOI18N
        proxyConButton.setActionCommand("useProxy");
        proxyConButton.addActionListener(this);

        httpHostLabel.setFont(resourceMap.getFont("httpHostLabel.font")); // NOI18N
        httpHostLabel.setText(resourceMap.getString("httpHostLabel.text")); // NOI18N
        httpHostLabel.setName("httpHostLabel"); // NOI18N

        httpHostTextField.setName("httpHostTextField"); // NOI18N

        httpPortLabel.setFont(resourceMap.getFont("httpPortLabel.font")); // NOI18N
        httpPortLabel.setText(resourceMap.getString("httpPortLabel.text")); // NOI18N
        httpPortLabel.setName("httpPortLabel"); // NOI18N

        httpPortTextField.setName("httpPortTextField"); // NOI18N

        GroupLayout networkPanelLayout = new GroupLayout(this);
        setLayout(networkPanelLayout);
        // Horizontally: the title sits at the left, the radio buttons are indented 12 px under it,
        // and the host/port row is indented 57 px from the edge.
        networkPanelLayout.setHorizontalGroup(
            networkPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(networkPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(networkPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(setupProxyLabel)
                    .add(networkPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(networkPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(proxyConButton)
                            .add(dirConButton)))))
            .add(networkPanelLayout.createSequentialGroup()
                .add(57, 57, 57)
                .add(networkPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(networkPanelLayout.createSequentialGroup()
                        .add(httpHostLabel)
                        .add(1, 1, 1)
                        .add(httpHostTextField, GroupLayout.PREFERRED_SIZE, 224, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(httpPortLabel)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(httpPortTextField, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, networkPanelLayout.createSequentialGroup()
                .addContainerGap(136, Short.MAX_VALUE)
                .addContainerGap())
        );
        networkPanelLayout.setVerticalGroup(
            networkPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(networkPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(setupProxyLabel)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(dirConButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(proxyConButton)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(networkPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(httpPortLabel)
                    .add(httpHostLabel)
                    .add(httpPortTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(httpHostTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(6, 6, 6)
                .add(networkPanelLayout.createParallelGroup(GroupLayout.BASELINE))
                .addContainerGap(105, Short.MAX_VALUE))
        );

        // Grouping makes the two buttons exclusive, so selecting one in setButtons deselects the
        // other.
        ButtonGroup group = new ButtonGroup();
        group.add(dirConButton);
        group.add(proxyConButton);
    }

    /**
     * Any other command leaves the flag untouched, but the widgets are still re-synced.
     */
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        if ("directConnected".equals(action)) {
            proxyConfig.setUseProxy(false);
        } else if ("useProxy".equals(action)) {
            proxyConfig.setUseProxy(true);
        } 
        setButtons();
    }

    /**
     * Host label, host field and port label are enabled or disabled, while the port field is only
     * made read-only or writable and stays enabled either way.
     */
    private void setButtons() {
        if (!proxyConfig.isUseProxy()) {
            dirConButton.setSelected(true);
            httpHostLabel.setEnabled(false);
            httpHostTextField.setEnabled(false);
            httpPortLabel.setEnabled(false);
            httpPortTextField.setEditable(false);

        } else {
            proxyConButton.setSelected(true);

            httpHostLabel.setEnabled(true);
 	    httpHostTextField.setEnabled(true);
	    httpPortLabel.setEnabled(true);
            httpPortTextField.setEditable(true);

        }
    }

    /**
     * Copies the fields into the config only when a proxy is used; with a direct connection the
     * stored host and port keep their old values. The port text is trimmed and parsed, so
     * non-numeric text throws NumberFormatException.
     */
    public void updateConfig() {
        if (proxyConfig.isUseProxy()) {
            proxyConfig.setHttpProxyHost(httpHostTextField.getText());
            proxyConfig.setHttpProxyPort(Integer.parseInt(httpPortTextField.getText().trim()));
        }
    }

    /**
     * Returns a resource key for the first problem, or null when no proxy is used or the input
     * passes. A host of "   " fails as blank. A port of " 8080 " passes because it is trimmed,
     * while "80a" or an empty port fails to parse.
     */
    public String validateConfig() {
        if (proxyConfig.isUseProxy()) {
            if (httpHostTextField.getText().trim().equals("")) {
                return "enter.http.host";
            }
            try {
                Integer.parseInt(httpPortTextField.getText().trim());
            } catch (Exception e) {
                return "enter.valid.http.port";
            }
        }
        return null;

    }


    public ProxyConfig getProxyConfig()
    {
        return proxyConfig;
    }

    /**
     * Replaces the held config and shows it; the host and port fields are filled only when that
     * config uses a proxy, so for a direct config they keep whatever text they had.
     */
    public void setProxyConfig(ProxyConfig proxyConfig)
    {
        this.proxyConfig = proxyConfig;

        if (proxyConfig.isUseProxy()) {
            httpHostTextField.setText(proxyConfig.getHttpProxyHost());
            httpPortTextField.setText(Integer.toString(proxyConfig.getHttpProxyPort()));
        }
        setButtons();


    }
}
