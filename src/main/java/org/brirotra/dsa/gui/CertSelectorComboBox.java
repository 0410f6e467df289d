package org.brirotra.dsa.gui;

import java.awt.Cursor;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;
import org.brirotra.dsa.config.AppResources;

/**
 * The JComboBox used for select a certificate. This component also implements the algorithms that load the certificates
 *  
 */
public class CertSelectorComboBox extends JComboBox {

	/** The logger */
	private static Logger log = Logger.getLogger(CertSelectorComboBox.class);

	/** Reference to parent component */
	private CertSelectorDialog certSelector;

	/** The name of the JDK's SunPKCS11 provider for smart cards */
	private static final String SUN_PKCS11_PROVIDER_NAME = "SunPKCS11";

	/** the PKCS#11 keystore string identifier */
	private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";

	/** The PKCS#12 keystore string identifier */
	private static final String PKCS12_KEYSTORE_TYPE = "PKCS12";

	/** the PKCS#12 tag */
	private static final String PKCS12 = "PKCS#12"; 

	/** The message format definition for certificate details */
	private static final MessageFormat DETAIL_FORMAT = new MessageFormat(
			AppResources.getInstance().getString("certDetailsPattern"));

	/** The model of the combo box */
	private CertSelectorModel model;

	/**
	 * @param certSelector
	 */
	public CertSelectorComboBox(CertSelectorDialog certSelector) {
		super();

		this.certSelector = certSelector;

		// Loading starts at once on a background worker; the dialog's confirm button stays off
		// until done() enables it.
		model = new CertSelectorModel();
		this.setModel(model);

		// The dialog must already hold the keystore name, PIN and type, because they are read
		// here.
		KeyStoreLoader ksl = new KeyStoreLoader(certSelector.getKeyStoreName(), certSelector.getPinCode(), certSelector.getKeyStoreType());
		ksl.execute();

		this.setEnabled(true);
	}

	/**
	 * Gets the certificate detail of the selected certificate.
	 * 
	 * @return the detailed data of a certificate
	 */
	public String getDetail() {
		return model.getDetail(this.getSelectedIndex());
	}

	/**
	 * Gets the alias of the selected certificate.
	 * 
	 * @return the alias
	 */
	public String getAlias() {
		return model.getAlias(this.getSelectedIndex());
	}

	/**
	 * This class implements the combo box model
	 */
	static class CertSelectorModel extends DefaultComboBoxModel {
		/**
		 * Kept parallel to the model's elements: detail i belongs to alias i.
		 */
		private List<String> details;

		/**
		 * Constructor
		 */
		CertSelectorModel() {
			details = new ArrayList<String>();
		}

		/**
		 * Returns the details of a certificate by a given index
		 * @param index The certificate's index
		 * @return The certificate's details, or an empty string for an invalid index
		 */
		public String getDetail(int index) {
			if (index >= 0 && index < details.size()) {
				return details.get(index);
			}
			// An empty string covers index -1 (nothing selected) and selection events fired before
			// the matching detail was added.
			return "";
		}

		/**
		 * Get a key's alias by index
		 */
		public String getAlias(int index) {
			// DefaultComboBoxModel returns null for an index outside the list.
			return (String) getElementAt(index);
		}

		/**
		 * Add certificate details to the internal list
		 * @param detail The certificate details to be added
		 */
		public void addDetail(String detail) {
			details.add(detail);
		}
	}


	/**
	 * The thread worker to load the keystore in background.
	 * 
	 *
	 */
	class KeyStoreLoader extends SwingWorker<KeyStore, Object> {
		
		/** The key store */
		private KeyStore ks = null;
		
		/** The name of the keystore */
		private String ksName;
		
		/** The keystore PIN */
		private String ksPIN;
		
		/** The keystore type */
		private String ksType;

		/**
		 * Constructor
		 * 
		 * @param ksName
		 * @param ksPIN
		 * @param ksType
		 */
		KeyStoreLoader(String ksName, String ksPIN, String ksType) {
			this.ksName = ksName;
			this.ksPIN = ksPIN;
			this.ksType = ksType;
		}

		/**
		 * 
		 * @see org.jdesktop.swingworker.SwingWorker#doInBackground()
		 */
		@Override
		protected KeyStore doInBackground() {
			// Only the exact type "PKCS#12" opens a file keystore; any other type, null included,
			// treats ksName as a PKCS#11 library path.
			if (ksType != null && ksType.equals(PKCS12)) {
				char[] pin = ksPIN.toCharArray();

				try {
					ks = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE);
					FileInputStream ksStream = new FileInputStream(ksName);
					try {
						ks.load(ksStream, pin);
					} finally {
						ksStream.close();
					}
				} catch (Exception e) {
					processKeystoreException("pkcs12.keystore.error", e);

					return null;
				}
			} else { // the keystore is pkcs#11 (smart card)
				// Tries slots 0 to 4 and returns the first whose keystore opens with the PIN.
				for (int i = 0; i < 5; i++) {
					// Config text for slot 2, for example: name = SmartCard, library = <ksName>,
					// slotListIndex = 2.
					String pkcs11ConfigSettings = "name = SmartCard";
					pkcs11ConfigSettings = pkcs11ConfigSettings + "\nlibrary = " + ksName;
					pkcs11ConfigSettings = pkcs11ConfigSettings + "\nslotListIndex = " + i;
					String providerName = null;

					try {
						// The JDK's provider configured with the settings above ("--" marks them
						// as text, not a file name); a failure here ends the whole search, not
						// just this slot.
						Provider pkcs11Provider = Security.getProvider(SUN_PKCS11_PROVIDER_NAME).configure("--" + pkcs11ConfigSettings);
						providerName = pkcs11Provider.getName();
						Security.addProvider(pkcs11Provider);
					} catch (Exception e) {
						processKeystoreException("pkcs11.keystore.error", e);
						return null;
					}

					char[] pin = ksPIN.toCharArray();

					try {
						ks = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE);
						// A PKCS#11 keystore takes no stream; the token is reached through the
						// provider registered above.
						ks.load(null, pin);
						return ks; //if it reached this point, ks opened with success
					} catch (Exception e) {
						// Every slot's provider gets the same name, and Security.addProvider
						// ignores a duplicate name, so it must be removed before the next slot is
						// tried.
						Security.removeProvider(providerName);
						log.debug("Error Reading SmartCard data on slot:" + i + " Trying next slot...");
					}
				}
				// no slot could be opened
				processKeystoreException("keystore.error", null);
				return null;
			}

			return ks;
		}

		/**
		 * 
		 * @see org.jdesktop.swingworker.SwingWorker#done()
		 */
		@Override
		protected void done() {

			// Runs on the event dispatch thread after doInBackground, so the model and dialog may
			// be changed here.
			try {
				if (ks != null) {
					Enumeration<String> en = ks.aliases();
					Date lastValid = null;

					while (en.hasMoreElements()) {
						String alias = en.nextElement();

						// Only key entries that have a certificate are listed; certificate-only
						// entries are skipped.
						if (ks.isKeyEntry(alias)) {
							X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
							if (cert == null) {
								continue;
							}
							// The alias and its detail are added in the same order so their
							// indexes stay aligned.
							model.addElement(alias);

							Date notAfter = cert.getNotAfter();

							try {
								cert.checkValidity();
								// Selects the currently valid certificate that expires last.
								// Expired or not-yet-valid ones are listed but never chosen here;
								// if none is valid, the model's default choice of the first
								// element stays.
								if (lastValid == null || lastValid.before(notAfter)) {
									lastValid = notAfter;
									setSelectedItem(alias);
								}
							} catch (CertificateExpiredException e) {
							} catch (CertificateNotYetValidException e) {
							}
							// Arguments for certDetailsPattern: {0} subject, {1} serial, {2}
							// not-before, {3} not-after, {4} issuer.
							Object[] args = new Object[] { cert.getSubjectDN().getName(),
									cert.getSerialNumber().toString(), cert.getNotBefore(), cert.getNotAfter(),
									cert.getIssuerDN().getName() };
							model.addDetail(DETAIL_FORMAT.format(args));
						}
					}

					certSelector.setCursor(Cursor.getDefaultCursor());
					// Set after the loop because the selection events fired above came before
					// their detail existed.
					certSelector.setCertDetails(getDetail());
					certSelector.setKeyStore(ks);
					certSelector.enable();
				} else {
					// Reached after processKeystoreException cleared ks.
					certSelector.setKeyStore(null);
				}
			} catch (KeyStoreException e) {
				processKeystoreException("keystore.error", e);
			}
		}

		/**
		 * Logs the error, discards the keystore, shows the error message and cancels the dialog.
		 * 
		 * @param errKey
		 * @param ex
		 */
		private void processKeystoreException(String errKey, Exception ex) {

			if (ex != null) {
				log.error("Error while processing keystore", ex);
			}

			// Clearing ks makes done() take its null branch.
			ks = null;

			String errMessage = AppResources.getInstance().getString(errKey);
			String error = AppResources.getInstance().getString("error");

			JOptionPane.showMessageDialog(null, errMessage, error, JOptionPane.ERROR_MESSAGE);

			// Closes the dialog as cancelled.
			certSelector.cancelButton_ActionPerformed();
		}
	}
}
