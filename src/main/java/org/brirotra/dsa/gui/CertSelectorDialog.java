package org.brirotra.dsa.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.security.KeyStore;

import org.brirotra.dsa.config.AppResources;

/**
 * Lets the user pick a signing certificate from a PKCS#12 file or a PKCS#11 token. Once it is
 * hidden, callers read isConfirmed, getAlias, getKeyStore and isCertRemembered.
 */
public class CertSelectorDialog extends javax.swing.JDialog {
	/** Whether the action was confirmed */
	private boolean confirmed;

	/** The type of the keystore */
	private String keyStoreType;

	/** The name of the keystore */
	private String keyStoreName;

	/** The keystore pin */
	private String pinCode;

	/** The key store */
	private KeyStore keyStore;

	/**
	 * @param keyStoreName
	 * @param pinCode
	 * @param keyStoreType
	 */
	public CertSelectorDialog(String keyStoreName, String pinCode, String keyStoreType){
		super();
		// Set before initComponents because the combo box created there reads them at once to
		// start loading.
		this.keyStoreName = keyStoreName;
		this.pinCode = pinCode;
		this.keyStoreType = keyStoreType;
		initComponents();
	}

	/**
	 * Initialize all the components of the GUI 
	 */
	private void initComponents(){
		// Wait cursor until the loader's done() restores the default one; on a failed load it is
		// never reset.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		AppResources appResources = AppResources.getInstance();
		
		selectCertPanel = new javax.swing.JPanel();
		selectCertLabel = new javax.swing.JLabel();
		certDetailsText = new javax.swing.JTextPane();
		cancelButton = new javax.swing.JButton();
		confirmButton = new javax.swing.JButton();
		// Creating the combo box starts the keystore loading.
		certSelector = new CertSelectorComboBox(this);
		certDetailsLabel = new javax.swing.JLabel();
		certDetailsPanel = new javax.swing.JScrollPane();
		rememberCheckBox = new javax.swing.JCheckBox();
		org.jdesktop.layout.GroupLayout selectCertPanelLayout = new org.jdesktop.layout.GroupLayout(selectCertPanel);

		setName("Form");
		setSize(new java.awt.Dimension(614, 382));
		selectCertPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		selectCertPanel.setName("selectCertPanel");
		selectCertLabel.setText(appResources.getString("selectCertLabel.text"));
		selectCertLabel.setName("selectCertLabel");
		certSelector.setName("certSelector");
		// Keeps the details pane in step with the chosen alias.
		certSelector.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				certDetailsText.setText(certSelector.getDetail());
			}
		});

		certDetailsLabel.setText(appResources.getString("certDetailsLabel.text"));
		certDetailsLabel.setName("certDetailsLabel");
		certDetailsPanel.setName("certDetailsPanel");
		certDetailsText.setName("certDetailsText");
		// Usually empty here, because loading has not finished yet.
		certDetailsText.setText(certSelector.getDetail());
		// Disabled so the details are read-only; the dark gray disabled color keeps them readable.
		certDetailsText.setDisabledTextColor(Color.DARK_GRAY);
		certDetailsText.setEnabled(false);
		certDetailsPanel.setViewportView(certDetailsText);
		selectCertPanel.setLayout(selectCertPanelLayout);

		// 562 and 383 are preferred widths in pixels for the details pane and selector, and for
		// the label.
		selectCertPanelLayout.setHorizontalGroup(selectCertPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(org.jdesktop.layout.GroupLayout.TRAILING, selectCertPanelLayout.createSequentialGroup().addContainerGap().add(selectCertPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(org.jdesktop.layout.GroupLayout.LEADING, certDetailsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 562, Short.MAX_VALUE).add(org.jdesktop.layout.GroupLayout.LEADING, certSelector, 0, 562, Short.MAX_VALUE).add(org.jdesktop.layout.GroupLayout.LEADING, selectCertLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 383, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(org.jdesktop.layout.GroupLayout.LEADING, certDetailsLabel)).addContainerGap()));
		selectCertPanelLayout.setVerticalGroup(selectCertPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(selectCertPanelLayout.createSequentialGroup().addContainerGap().add(selectCertLabel).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(certSelector, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(certDetailsLabel).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(certDetailsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE).addContainerGap()));
		// Remembering the certificate is on by default.
		rememberCheckBox.setSelected(true);
		rememberCheckBox.setLabel(appResources.getString("rememberCheckBox.label"));
		rememberCheckBox.setName("rememberCheckBox");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				cancelButton_ActionPerformed();
			}
		});

		cancelButton.setIcon(appResources.getIcon("cancelButton.icon"));

		cancelButton.setText(appResources.getString("cancelButton.text"));
		cancelButton.setName("cancelButton");
		confirmButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				confirmButton_ActionPerformed();
			}
		});

		confirmButton.setIcon(appResources.getIcon("confirmButton.icon"));

		confirmButton.setText(appResources.getString("confirmButton.text"));
		confirmButton.setName("confirmButton");
		// Stays off until the loader calls enable() after a keystore opened, so a failed load
		// cannot be confirmed.
		confirmButton.setEnabled(false);
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		getRootPane().setBackground(selectCertPanel.getBackground());
		layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(selectCertPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(layout.createSequentialGroup().add(rememberCheckBox).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 196, Short.MAX_VALUE).add(cancelButton).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(confirmButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 87, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(selectCertPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(rememberCheckBox).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(confirmButton).add(cancelButton))).addContainerGap(33, Short.MAX_VALUE)));
	}

	/**
	 * Attached method for the confirm button
	 */
	protected void confirmButton_ActionPerformed(){
		// Confirm and cancel both just hide the dialog; callers tell them apart only through
		// confirmed.
		this.confirmed = true;
		setVisible(false);
	}

	/**
	 * Attached method for the cancel button
	 */
	public void cancelButton_ActionPerformed(){
		// Public because the loader calls it when a keystore cannot be opened.
		this.confirmed = false;
		setVisible(false);
	}

	/**
	 * Enable the confirm button
	 */
	@Override
	public void enable(){
		// Overrides Component.enable to turn on only the confirm button, not the dialog.
		confirmButton.setEnabled(true);
	}

	/**
	 * Check if an action was confirmed
	 * 
	 * @return Whether confirmation was made
	 */
	public boolean isConfirmed(){
		return confirmed;
	}

	/**
	 * Return the alias of a key
	 * 
	 * @return the alias
	 */
	public String getAlias(){
		// Null when nothing is selected.
		return certSelector.getAlias();
	}

	/**
	 * Checks if the certificate is remembered.
	 * 
	 * @return Whether the certificate is remembered
	 */
	public boolean isCertRemembered() {
		return this.rememberCheckBox.isSelected();
	}

	/**
	 * Gets the key store's name.
	 * @return
	 *  Name of the key store
	 */
	public String getKeyStoreName(){
		return keyStoreName;
	}

	/**
	 * Sets the key store's name.
	 * @param keyStoreName
	 */
	public void setKeyStoreName(String keyStoreName){
		this.keyStoreName = keyStoreName;
	}

	/**
	 * Sets the certificate's details.
	 * @param detail
	 */
	public void setCertDetails(String detail) {
		certDetailsText.setText(detail);
	}

	/**
	 * Gets the key store type.
	 * @return
	 *  The type of the key store
	 */
	public String getKeyStoreType(){
		return keyStoreType;
	}

	/**
	 * Sets the key store type.
	 * @param keyStoreType
	 */
	public void setKeyStoreType(String keyStoreType){
		this.keyStoreType = keyStoreType;
	}

	/**
	 * Gets the key store's pin.
	 * @return
	 *  The pin of the key store
	 */
	public String getPinCode(){
		return pinCode;
	}

	/**
	 * Sets the key store's pin.
	 * @param pinCode
	 */
	public void setPinCode(String pinCode){
		this.pinCode = pinCode;
	}

	/**
	 * Gets the key store.
	 * @return
	 * 	The key store
	 */
	public KeyStore getKeyStore(){
		// Null until loading succeeds, and after a failed load.
		return keyStore;
	}

	/**
	 * Sets the key store.
	 * @param keyStore
	 */
	public void setKeyStore(KeyStore keyStore){
		this.keyStore = keyStore;
	}

	// Variables declaration - do not modify
	private javax.swing.JLabel certDetailsLabel;
	private javax.swing.JScrollPane certDetailsPanel;
	private javax.swing.JTextPane certDetailsText;
	private CertSelectorComboBox certSelector;
	private javax.swing.JButton cancelButton, confirmButton;
	private javax.swing.JCheckBox rememberCheckBox;
	private javax.swing.JLabel selectCertLabel;
	private javax.swing.JPanel selectCertPanel;
	// End of variables declaration

}
