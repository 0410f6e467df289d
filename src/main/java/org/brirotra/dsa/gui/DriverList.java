/*
 * Shows a fixed, read-only table of known PKCS#11 library files for the running OS and turns a
 * table row into a full library path. The nested model picks the Windows or Unix table and
 * resolves each row's directory and file name once, in its constructor. The table then asks the
 * model for paths by row to fill tooltips, report the selected library, select a row by path, or
 * select the first row whose file exists on disk. Only one row can be selected at a time, so a
 * caller always gets a single library.
 */
package org.brirotra.dsa.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.brirotra.dsa.config.AppResources;

public class DriverList extends JTable
{
    /**
     * Shared by the table and its nested model, which reads it to choose the OS table, the
     * 32/64-bit file name and the system directory.
     */
    private static AppResources appResources = AppResources.getInstance();

    public DriverList()
    {
        super(new DriverListModel());

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With auto-resize off, the fixed widths below hold and the table scrolls sideways when
        // the viewport is narrower than their sum.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        getColumnModel().getColumn(0).setPreferredWidth(140);
        getColumnModel().getColumn(1).setPreferredWidth(125);
        getColumnModel().getColumn(2).setPreferredWidth(220);

    }

    /**
     * Returns the selected row's full path, or an empty string when nothing is selected, since
     * getSelectedRow then gives -1.
     */
    public String getLibraryPath()
    {
        int selectedRow = getSelectedRow();
        String libraryPath = "";

        if (selectedRow != -1 )
        {
            libraryPath = ((DriverListModel)getModel()).getDriverPath(selectedRow);
        }
        return libraryPath;
    }


    // Implement table cell tool tips.
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex,
        int vColIndex) {
        // Every cell of a row gets the same tooltip, the row's full path, which is the only place
        // the directory is shown because no column displays it.
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        if (c instanceof JComponent) {
            JComponent jc = (JComponent)c;
            jc.setToolTipText(((DriverListModel)getModel()).getDriverPath(rowIndex));
        }
        return c;
    }

    public void setSelection(String path)
    {
        // A path matching no row, compared exactly and case-sensitively, leaves the current
        // selection as it is.
        int idx = ((DriverListModel)getModel()).findPath(path);
        if (idx != -1)
        {
            getSelectionModel().setSelectionInterval(idx, idx);
        }
    }

    public void findExistingDriver()
    {
        // Selects the first row, in table order, whose library file exists; with none found the
        // selection is unchanged.
        int idx = ((DriverListModel)getModel()).findDriver();
        if (idx != -1)
        {
            getSelectionModel().setSelectionInterval(idx, idx);
        }

    }



    /**
     * Rows are {display name, library file name, providers, directory}. Only three column names
     * are given, so the model shows three columns, while the data array keeps the directory for
     * building paths.
     */
    private static final class DriverListModel extends DefaultTableModel
    {
        private static final String SYS64 = "SYS64";
        private static final String SYS32 = "SYS32";
        private String[][] data;
        /**
         * The fourth entry is a directory marker. SYS64 means a library in the system directory
         * with a "32-bit|64-bit" pair of file names. SYS32 means a library in the system directory
         * with one file name. Any other value is a path below the drive root of the system
         * directory.
         */
        private String [][] windows = {{"Charismatics",
        "cmP11.dll|cmP1164.dll",
        "СЕП, ИнфоНотари, ИО",
        SYS64},
        {"Siemens CardOS",
        "siecap11.dll",
        "Спектър, ИнфоНотари, B-Trust",
        SYS32},
        {"SafeNet=Datakey",
        "dkck201.dll",
        "Спектър, ИнфоНотари",
        SYS32},
        {"ActivCard Gold",
        "acpkcs.dll",
        "Спектър",
        SYS32},
        {"Cryptovision",
        "cvP11.dll",
        "B-Trust",
        SYS32},
        {"Setec SetWeb",
        "settoki.dll",
        "ИнфоНотари, ИО, Спектър",
        "Program Files\\SetWeb"},
        {"Gemplus",
        "gclib.dll",
        "Спектър",
        "Program Files\\GemPlus\\GemSafe Libraries\\BIN"},
        {"Utimaco SafeGuard",
        "pkcs201n.dll",
        "ИО",
        SYS32}
    };
        private String[][] unix = {{"Charismatics",
        "libcmP11.so|libcmP1164.so",
        "СЕП, ИнфоНотари, ИО",
        SYS64},
        {"Siemens CardOS",
        "libsiecap11.so",
        "Спектър, ИнфоНотари, B-Trust",
        "/usr/local/lib"},
        {"Open SC",
        "opensc-pkcs11.so|opensc-pkcs11.so",
        "ИО",
        SYS64}
    };

        private String[] columnNames = {"Софтуер",
            "Име на библиотека",
            "Доставчици"};

        public DriverListModel()
        {
            // Rewrites the chosen array in place so that, afterwards, entry 1 holds a single file
            // name and entry 3 a real directory for every row.
            data = appResources.isWindowsOS() ? windows : unix;
            for (int i = 0; i < data.length; i++) {
                if(data[i][3].equals(SYS64)){
                    // For "a.dll|b.dll", split gives [a.dll, b.dll]; a 64-bit system keeps b.dll
                    // and a 32-bit one keeps a.dll.
                    String[] drvNames = data[i][1].split("\\|");
                    data[i][1] = appResources.isSys64Bit() ? drvNames[1] : drvNames[0];
                    data[i][3] = appResources.getSystemDir();
                }else if(data[i][3].equals(SYS32)){
                    data[i][3] = appResources.getSystemDir();
                }else if(appResources.isWindowsOS()){
                    // On Windows the first three characters of the system directory, its drive
                    // root, are prefixed: with C:\Windows\System32 and "Program Files\X" the
                    // result is C:\Program Files\X. On Unix such entries are already absolute,
                    // like /usr/local/lib, and are kept.
                    data[i][3] = appResources.getSystemDir().substring(0, 3) + data[i][3];
                }
            }
            setDataVector(data, columnNames);
        }

        public boolean isCellEditable(int row, int column)
        {
            return false;
        }

        /**
         * Joins the resolved directory and file name with the platform separator; row must be a
         * valid index into data, or the array access throws.
         */
        public String getDriverPath(int row)
        {
            return  data[row][3] + appResources.getFileSeparator() + data[row][1];
        }

        public int findPath(String path)
        {
            int idx = -1;

            for(int i = 0; i < data.length; i++)
            {
                String crntPath = getDriverPath(i);
                if (crntPath.equals(path))
                {
                    idx = i;
                    break;
                }

            }
            return idx;
        }

        public int findDriver()
        {
            int idx = -1;

            for(int i = 0; i < data.length; i++)
            {
                File f = new File(getDriverPath(i));
                if (f.exists())
                {
                    idx = i;
                    break;
                }

            }
            return idx;
        }

    }


}
