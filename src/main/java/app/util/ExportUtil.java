/*
 * Exports the diary log as a CSV text file or an .xls workbook and offers it to other apps through
 * a share chooser. Both exports write to one file per suffix from getExportFile, kept in the app's
 * first external files directory and named after the app, so each export overwrites the previous
 * one. The file is exposed through FileProvider under a fixed authority, which must match a
 * provider declared for the app. It is then sent with ACTION_SEND and read/write URI grants. Every
 * failure ends as a false return with no further detail.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.solnenor.contactdiary2.R;
import de.solnenor.contactdiary2.model.ContactItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import base.BaseActivity;

public class ExportUtil {

  /**
   * This method exports the contact diary as csv.
   */
  public static boolean exportCsv(final BaseActivity activity) {
      // Collect the data and save it in an intermediate file.
      String data = ContactItem.getLogLines(activity, ";");
      // The text is built and written first; nothing is shared if the write fails.
      if (!ExportUtil.writeCsv(activity, data))
        return false;

      // Send the intermediate file.
      final File file = getExportFile(activity, ".csv");
      if (file != null && file.exists()) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        Uri uri = FileProvider.getUriForFile(
               activity, "com.example.contactdiary2.provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // setFlags replaces all earlier flags, so it has to run before addFlags or the write grant
        // would be lost.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooser = Intent.createChooser(
               intent, activity.getText(R.string.menuExport));
        // The result comes back to the activity with request code 100, and the chooser intent also
        // carries a launchedByIntent extra.
        activity.startActivityForResult(
               chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
               putExtra("launchedByIntent",true), 100);
      } else
        return false;
      return true;
  }

  /**
   * This method exports the contact diary as Excel workbook.
   */
  @SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
  public static boolean exportExcel(Context context) {
    // Build Excel file
    Workbook wb = new HSSFWorkbook();
    Sheet sheet = wb.createSheet(context.getString(R.string.app_name));

    int rowNr = 0;
    // Each log line becomes one sheet row, starting at row 0, with one cell per field; rows may
    // differ in length.
    for (String[] rowData: ContactItem.getLogLines(context)) {
      Row row = sheet.createRow(rowNr++);
      for (int cellNr = 0; cellNr < rowData.length; cellNr++) {
        row.createCell(cellNr).setCellValue(rowData[cellNr]);
      }
    }
    try {
      // Save Excel file
      File file = getExportFile(context, ".xls");
      if (file == null)
        return false;
      // A failed write, like a failure in getUriForFile, is caught below and becomes false.
      try (FileOutputStream os = new FileOutputStream(file)) {
        wb.write(os);
      }

      // Send the excel file.
      if (file.exists()) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        Uri uri = FileProvider.getUriForFile(
                context, "com.example.contactdiary2.provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent,
                context.getText(R.string.menuExport)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Get a "File" object for the export file.
   */
  private static File getExportFile(Context context, String fileSuffix) {
    try {
      File file = null;
      // Only the first (primary) directory is used. An empty array or a null entry, meaning that
      // storage is unavailable, gives null.
      File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
      if (dirs.length > 0)
        file = dirs[0];
      if (file == null)
        return null;
      if (!file.exists())
        if (!file.mkdirs())
          return null;
      // The name is the app name plus the suffix, for example the app name followed by ".csv".
      file = new File(file, context.getString(R.string.app_name) + fileSuffix);
      if (!file.exists())
        try {
          if (!file.createNewFile())
            return null;
        } catch (IOException ex) {
          // ignore
          return null;
        }
      return file;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Write the provided text to the CSV file.
   */
  private static boolean writeCsv(Context context, String text) {
    File file = getExportFile(context, ".csv");
    if (file == null)
      return false;
    // FileWriter with append set to false truncates the file first, and the text is trimmed of
    // leading and trailing whitespace before it is written.
    try (BufferedWriter bw = new BufferedWriter(
                new FileWriter(file, false), 8192)) {
      bw.write(text.trim());
    } catch (IOException ex) {
      // ignore
      return false;
    }
    return true;
  }
}
