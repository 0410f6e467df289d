/*
 * Lets the user pick a PKCS#11 library either from a DriverList of known libraries or by browsing
 * the file system, and shows the chosen path in a read-only text field. Selection changes in the
 * list flow through valueChanged into the field. setLibraryPath goes the other way, selecting the
 * matching row before it writes the field. getLibraryPath reads the field, so the field is the
 * panel's single result.
 */
package org.brirotra.dsa.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.brirotra.dsa.config.AppResources;

public class PKCS11LibraryPanel extends JPanel implements ListSelectionListener
{

	private JButton browseButton;
    private DriverList driverList;
    private JLabel libraryLabel;
    private JTextField libraryPath;
    private JScrollPane scrollPane;

	public PKCS11LibraryPanel() {
        initComponents();
    }

	private void initComponents() {
		AppResources appResources = AppResources.getInstance();
		libraryPath = new JTextField();
		browseButton = new JButton();
		scrollPane = new JScrollPane();
		driverList = new DriverList();
		libraryLabel = new JLabel();

		setName("libraryPanel"); // NOI18N

		libraryPath.setDisabledTextColor(appResources.getColor("libraryPath.disabledTextColor")); // NOI18N
		// Being disabled and unfocusable, the field can't be typed into; it changes only through
		// the list, the browse dialog or setLibraryPath.
		libraryPath.setEnabled(false);
		libraryPath.setFocusable(false);
		libraryPath.setName("libraryPath"); // NOI18N

		browseButton.setText(appResources.getString("browseButton.text")); // NOI18N
		browseButton.setName("browseButton"); // NOI18N
		browseButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				browseForLibraryButton_actionPerformed();
			}
		});

		scrollPane.setName("scrollPane"); // NOI18N

		driverList.setName("driverList"); // NOI18N
		// The panel listens to the list's selection model, which keeps the field in step with the
		// picked row.
		driverList.getSelectionModel().addListSelectionListener(this);
		scrollPane.setViewportView(driverList);

		libraryLabel.setFont(appResources.getFont("libraryLabel.font")); // NOI18N
		libraryLabel.setText(appResources.getString("libraryLabel.text")); // NOI18N
		libraryLabel.setName("libraryLabel"); // NOI18N

		GroupLayout libraryPanelLayout = new GroupLayout(this);
		setLayout(libraryPanelLayout);
		libraryPanelLayout.setHorizontalGroup(
                libraryPanelLayout.createParallelGroup(
                GroupLayout.LEADING).add(
                libraryPanelLayout.createSequentialGroup().add(
                libraryPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
                libraryPanelLayout.createSequentialGroup().add(12, 12, 12).add(libraryLabel)).add(
                GroupLayout.TRAILING,libraryPanelLayout.createSequentialGroup().addContainerGap().add(libraryPath, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE).addPreferredGap(
                LayoutStyle.UNRELATED).add(browseButton)).add(
                GroupLayout.TRAILING,libraryPanelLayout.createSequentialGroup().addContainerGap().add(scrollPane, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE))).addContainerGap()));
        libraryPanelLayout.setVerticalGroup(
                libraryPanelLayout.createParallelGroup(
                GroupLayout.LEADING).add(
                libraryPanelLayout.createSequentialGroup().addContainerGap().add(libraryLabel).addPreferredGap(
                LayoutStyle.UNRELATED).add(libraryPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(libraryPath, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE).add(browseButton)).addPreferredGap(
                LayoutStyle.UNRELATED).add(scrollPane, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE).
                addContainerGap(19, Short.MAX_VALUE)));
	}

    private void browseForLibraryButton_actionPerformed() {
        JFileChooser fileChooser = new JFileChooser();
        // Adds a filter for the platform's library extension; the chooser's default accept-all
        // filter stays available too.
        LibraryFileFilter libraryFileFilter = new LibraryFileFilter(AppResources.getInstance().getLibFileExt());
        fileChooser.addChoosableFileFilter(libraryFileFilter);

        String libraryFileName = getLibraryPath();

        // The chooser opens in the current library's folder; for an empty path getParentFile gives
        // null, and JFileChooser then starts in its default directory.
        File directory = new File(libraryFileName).getParentFile();
        fileChooser.setCurrentDirectory(directory);

        // Cancelling the chooser leaves both the field and the list selection unchanged.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selectedLibFile = fileChooser.getSelectedFile().getAbsolutePath();
            setLibraryPath(selectedLibFile);
        }

    }


    public String getLibraryPath() {
        return libraryPath.getText();

    }

    /**
     * Selecting the row first fires valueChanged, which writes that row's path; setting the text
     * afterwards makes the given path the final value. If no row matches, the list keeps its old
     * selection while the field shows the new path. An empty path skips the lookup and only clears
     * the field.
     */
    public void setLibraryPath(String path) {
        if (!"".equals(path)) {
            driverList.setSelection(path);
        }
        libraryPath.setText(path);
    }

    public void findExistingDriver() {
        driverList.findExistingDriver();

    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Events fired while a selection is still adjusting are skipped. A cleared selection
        // yields an empty string and so empties the field.
        if (!e.getValueIsAdjusting()) {
            libraryPath.setText(driverList.getLibraryPath());
        }
    }


    private static class LibraryFileFilter extends FileFilter {

        private String libFileExt;

        public LibraryFileFilter(String libFileExt) {
            this.libFileExt = libFileExt;
        }

        @Override
        public boolean accept(File aFile) {
            // Directories are accepted so the user can move through folders in the chooser.
            if (aFile.isDirectory()) {
                return true;
            }
            // Only the file name is lowercased, so the extension must be given in lower case to
            // match: with ".dll", LIB.DLL becomes lib.dll and passes.
            String fileName = aFile.getName().toLowerCase();

            return fileName.endsWith(libFileExt);
        }

        @Override
        public String getDescription() {
            return "PKCS#11 v2.0 ot later implementation library" + " (" + libFileExt + ")";
        }
    }

}
