/*
 * Exercises SetupDialog, PinDialog and CertSelectorDialog directly, finding their parts by
 * component name and answering each option pane with message(). setUp points user.home at a
 * temporary folder and fills one PKCS#12 file, password "secret", with four keys of differing
 * validity, which the certificate selector test depends on. Dialogs are opened on the event thread
 * with invokeLater so the test thread stays free to drive them.
 */
package org.brirotra.dsa.gui;

import static org.brirotra.dsa.TestSupport.await;
import static org.brirotra.dsa.TestSupport.click;
import static org.brirotra.dsa.TestSupport.find;
import static org.brirotra.dsa.TestSupport.message;
import static org.brirotra.dsa.TestSupport.type;
import static org.brirotra.dsa.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.brirotra.dsa.TestSupport;
import org.brirotra.dsa.config.AppResources;
import org.brirotra.dsa.config.ProxyConfig;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.Browser;

public class DialogsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static AppResources res = AppResources.getInstance();
	private static File p12;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("user.home", folder.getRoot().getPath());
		p12 = new File(folder.getRoot(), "signer.p12");
		// Started 60 days ago for 30 days, so it expired 30 days ago.
		TestSupport.keyStore(p12, "secret", "expired", "-60d", 30);
		// Valid now but ends in 9 days.
		TestSupport.keyStore(p12, "secret", "soon", "-1d", 10);
		// Valid now and ends in 299 days, the latest of the valid ones.
		TestSupport.keyStore(p12, "secret", "late", "-1d", 300);
		// Starts in 10 days, so not valid yet although it ends last of all.
		TestSupport.keyStore(p12, "secret", "notYetValid", "+10d", 900);
	}

	/** Runs the setup dialog as PinDialog does; the result arrives once it is closed. */
	private static AtomicReference<Boolean> run(SetupDialog dialog) throws Exception {
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		SwingUtilities.invokeLater(() -> result.set(dialog.run()));
		// Waits until the dialog is showing so the clicks that follow reach it.
		await(() -> dialog.isShowing() ? dialog : null);
		return result;
	}

	@Test
	public void setupDialogChecksSavesAndCancels() throws Exception {
		// Without a settings file the library path starts unset, so OK must fail with
		// file_not_found.
		new File(folder.getRoot(), ".smart_card_signer_applet.config").delete();
		SetupDialog dialog = new SetupDialog();
		AtomicReference<Boolean> result = run(dialog);
		click(find(dialog, "okButton"));
		assertEquals(res.getString("file_not_found"), message());

		JTable drivers = find(dialog, "driverList");
		// Picking a row in driverList fills in that driver's library path; row 2's lies under the
		// system directory.
		SwingUtilities.invokeAndWait(() -> drivers.setRowSelectionInterval(1, 1));
		assertEquals("/usr/local/lib/libsiecap11.so", dialog.getLibraryPath());
		SwingUtilities.invokeAndWait(() -> drivers.setRowSelectionInterval(2, 2));
		assertEquals(res.getSystemDir() + "/opensc-pkcs11.so", dialog.getLibraryPath());

		type(dialog, "libraryPath", p12.getPath());
		// Switching the proxy on makes OK check the host, then the port: no host gives
		// enter.http.host, "80a" gives enter.valid.http.port, "3128" passes.
		click(find(dialog, "proxyConButton"));
		click(find(dialog, "okButton"));
		assertEquals(res.getString("enter.http.host"), message());
		type(dialog, "httpHostTextField", "proxy.example");
		type(dialog, "httpPortTextField", "80a");
		click(find(dialog, "okButton"));
		assertEquals(res.getString("enter.valid.http.port"), message());
		type(dialog, "httpPortTextField", "3128");
		click(find(dialog, "okButton"));
		// OK closes the dialog and run returns true.
		assertTrue(await(result::get));

		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(folder.getRoot(), ".smart_card_signer_applet.config")));
		assertEquals(p12.getPath(), saved.getProperty("last-PKCS11-file-name"));
		assertEquals("proxy.example", new ProxyConfig(saved).getHttpProxyHost());
		// null from validateConfig means the saved proxy settings raise no error.
		assertNull(new NetworkPanel(new ProxyConfig(saved)).validateConfig());
		// A proxy that is on with no host stays off, and saves.
		saved.remove("http.proxy.host");
		ProxyConfig noHost = new ProxyConfig(saved);
		noHost.save(new Properties());
		assertFalse(noHost.isUseProxy());

		// Read back; Cancel keeps what was there.
		dialog = new SetupDialog();
		assertEquals(p12.getPath(), dialog.getLibraryPath());
		result = run(dialog);
		type(dialog, "libraryPath", "/elsewhere");
		click(find(dialog, "dirConButton"));
		click(find(dialog, "cancelButton"));
		// Cancel makes run return false and drops the typed path, while the saved proxy settings,
		// port 3128, stay.
		assertFalse(await(result::get));
		assertEquals(p12.getPath(), dialog.getLibraryPath());
		assertTrue(dialog.getProxyConfig().isUseProxy());
		assertEquals(3128, dialog.getProxyConfig().getHttpProxyPort());
	}

	@Test
	public void pinDialogWarnsOpensSetupAndCancels() throws Exception {
		// A null host writes use.proxy=false, so no proxy fields are needed.
		TestSupport.settings(p12.getPath(), null, 0);
		Browser browser = new Browser(TestSupport.page(0));
		click(TestSupport.signButton(browser));
		Window pinDialog = window("org.brirotra.dsa.gui.PinDialog");
		click(find(pinDialog, "okButton"));
		// OK with an empty PIN only warns and leaves the PIN dialog open.
		assertEquals(res.getString("enter_pin"), message());

		click(find(pinDialog, "setupButton"));
		Window setup = window("org.brirotra.dsa.gui.SetupDialog");
		click(find(setup, "cancelButton"));
		await(() -> setup.isShowing() ? null : setup);
		// Cancelling setup returns to the PIN dialog, which is still showing.
		assertTrue(pinDialog.isShowing());

		click(find(pinDialog, "cancelButton"));
		await(() -> pinDialog.isShowing() ? null : pinDialog);
		// Gives any late callback or selector time to appear before asserting that none did.
		Thread.sleep(500);
		assertTrue(browser.calls.isEmpty());
		for (Window w : Window.getWindows()) {
			assertFalse(w.isShowing() && w instanceof CertSelectorDialog);
		}
	}

	@Test
	public void certificateSelectorPrefersTheValidOneThatExpiresLast() throws Exception {
		CertSelectorDialog selector = new CertSelectorDialog(p12.getPath(), "secret", "PKCS#12");
		SwingUtilities.invokeLater(() -> selector.setVisible(true));
		// The confirm button is enabled once the certificates have loaded.
		await(() -> find(selector, "confirmButton").isEnabled() ? selector : null);

		JComboBox<?> certificates = find(selector, "certSelector");
		assertEquals(4, certificates.getItemCount());
		// All four aliases are listed, but "late" is preselected: it is valid now and ends after
		// "soon", while "expired" and "notYetValid" are not valid today.
		assertEquals("late", certificates.getSelectedItem());
		// The details pane starts with the subject of the chosen certificate.
		assertTrue(((JTextComponent) find(selector, "certDetailsText")).getText().startsWith("Subject: CN=late\n"));
		click(find(selector, "confirmButton"));
		await(() -> selector.isShowing() ? null : selector);
		assertTrue(selector.isConfirmed());
		assertEquals("late", selector.getAlias());

		// The wrong password closes the selector as cancelled.
		CertSelectorDialog wrong = new CertSelectorDialog(p12.getPath(), "wrong", "PKCS#12");
		SwingUtilities.invokeLater(() -> {
			// Modal, so setVisible blocks on the event thread while the error pane is answered.
			wrong.setModal(true);
			wrong.setVisible(true);
		});
		assertEquals(res.getString("pkcs12.keystore.error"), message());
		await(() -> wrong.isShowing() ? null : wrong);
		assertFalse(wrong.isConfirmed());
		// No keystore is kept after a failed load.
		assertNull(wrong.getKeyStore());
	}
}
