/*
 * Builds DOM documents from either a JDBC query or a CSV file. Each public overload creates a
 * fresh loader, applies the options it takes, and hands the loader to a helper. That helper makes
 * an empty document, points the loader at its root element and runs the load. The overloads differ
 * only in how many options they set, and the SQL and CSV paths share the empty-document factory.
 */
package com.minetra.util;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

@Deprecated
public class LegacySqlDocumentLoader implements MinetraSqlLoaderIf {

	/**
	 * A null or empty name falls back to the root element name "document"; the document gets an
	 * empty namespace URI and no doctype.
	 */
	private Document createEmptyDocument(DOMImplementation impl, String documentName) {
		// document element;
		String docElem = (documentName == null || documentName.equals("")) ? "document" : documentName;
		return impl.createDocument("", docElem, null);
	}

	/**
	 * User, password and URL go to the constructor, while the driver class name is set separately
	 * afterwards.
	 */
	private JdbcSqlDataLoader createSqlLoader(String jdbcdriver, String user, String password, String url) {
		JdbcSqlDataLoader loader = new JdbcSqlDataLoader(user, password, url);
		loader.setDriver(jdbcdriver);
		return loader;
	}

	/**
	 * A file that cannot be opened becomes a MinetraException with code 902 carrying the file
	 * name. The opened stream is handed to the loader, and nothing in this class closes it.
	 */
	private CsvLoader createCsvLoader(String file) {
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new MinetraException(902, file);
		}

		CsvLoader loader = new CsvLoader(input);
		return loader;
	}

	private Document loadSqlDocument(JdbcSqlDataLoader loader, DOMImplementation domImpl,
			String documentName, String select) {
		Document doc = createEmptyDocument(domImpl, documentName);
		// The target document and its root are set before loadSQLData is called, and the same
		// document object is then returned to the caller.
		loader.setTargetDocument(doc, doc.getDocumentElement());
		loader.loadSQLData(select);
		return doc;
	}

	private Document loadCsvDocument(CsvLoader loader, DOMImplementation domImpl, String documentName) {
		Document doc = createEmptyDocument(domImpl, documentName);
		// Same order as the SQL path: attach the target first, then load from the stream opened in
		// createCsvLoader.
		loader.setTargetDocument(doc, doc.getDocumentElement());
		loader.loadCSVData();
		return doc;
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String jdbcdriver, String user, String password, String url,
			String select) {
		JdbcSqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);
		// A null document name makes the root element "document"; no header, row or column option
		// is touched here.
		return this.loadSqlDocument(loader, domImpl, null, select);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String jdbcdriver, String user, String password, String url,String select,String documentName, int ignoreHeader) {
		JdbcSqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);
		// Only 0 and 1 change the setting: 0 turns header ignoring off, 1 turns it on, and any
		// other value leaves the loader's default in place.
		switch(ignoreHeader) {
			case 0:
				loader.setIgnoreHeader(false);
				break;
			case 1:
				loader.setIgnoreHeader(true);
				break;
		}
		return this.loadSqlDocument(loader, domImpl, documentName, select);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String jdbcdriver,String user, String password, String url,
	        String select, String documentName, int ignoreHeader, String rowName) {
		JdbcSqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);
		switch(ignoreHeader) {
			case 0:
			  	loader.setIgnoreHeader(false);
				break;
			case 1:
				loader.setIgnoreHeader(true);
				break;
		}
		// The row name is passed through as given, null included.
		loader.setRowName(rowName);
		return this.loadSqlDocument(loader, domImpl, documentName, select);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String jdbcdriver, String user, String password, String url,
			String select, String documentName, int ignoreHeader, String rowName, String colNames[], boolean ignoreCol[]) {
		JdbcSqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);
		switch(ignoreHeader) {
			case 0:
				loader.setIgnoreHeader(false);
				break;
			case 1:
				loader.setIgnoreHeader(true);
				break;
		}
		loader.setRowName(rowName);
		// Both arrays are handed over unchanged; this class does not check how their lengths
		// relate to each other or to the result columns.
		loader.setColumnNames(colNames);
		loader.setIgnoreColumns(ignoreCol);
		return this.loadSqlDocument(loader, domImpl, documentName, select);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String jdbcdriver, String user, String password, String url,
			String select, String documentName, int ignoreHeader, String rowName, String colNames[], boolean ignoreCol[], boolean col2attr[]) {
		JdbcSqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);
		switch(ignoreHeader) {
			case 0:
				loader.setIgnoreHeader(false);
				break;
			case 1:
				loader.setIgnoreHeader(true);
				break;
		}
		loader.setRowName(rowName);
		loader.setColumnNames(colNames);
		loader.setIgnoreColumns(ignoreCol);
		// The column-to-attribute flags are the one option this overload adds over the previous
		// one.
		loader.setColumn2Attribute(col2attr);
		return this.loadSqlDocument(loader, domImpl, documentName, select);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String filename, char separator, char escape, char enclose,
			boolean col1isnames, String documentName) {
		// The file is opened before any option is set, so a missing file fails with code 902
		// before separator, escape or enclosing characters are applied.
		CsvLoader loader = this.createCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		// col1isnames goes to setHeadersIncl, which is separate from the ignoreHeader switch added
		// by the longer overloads.
		loader.setHeadersIncl(col1isnames);
		return this.loadCsvDocument(loader, domImpl, documentName);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String filename, char separator, char escape, char enclose,
			boolean col1isnames, String documentName, int ignoreHeader) {
		CsvLoader loader = this.createCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(col1isnames);
		// As on the SQL side, any value other than 0 or 1 keeps the loader's default for ignoring
		// the header.
		switch(ignoreHeader) {
		case 0:
			loader.setIgnoreHeader(false);
			break;
		case 1:
			loader.setIgnoreHeader(true);
			break;
		}
		return this.loadCsvDocument(loader, domImpl, documentName);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String filename, char separator, char escape, char enclose,
								boolean col1isnames, String documentName, int ignoreHeader, String rowName) {
		CsvLoader loader = this.createCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(col1isnames);
		switch(ignoreHeader) {
			case 0:
				loader.setIgnoreHeader(false);
				break;
			case 1:
				loader.setIgnoreHeader(true);
				break;
		}
		loader.setRowName(rowName);
		return this.loadCsvDocument(loader, domImpl, documentName);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String filename, char separator, char escape, char enclose,
			boolean col1isnames, String documentName, int ignoreHeader, String rowName, String colNames[], boolean ignoreCol[]) {
		CsvLoader loader = this.createCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(col1isnames);
		switch(ignoreHeader) {
		case 0:
			loader.setIgnoreHeader(false);
			break;
		case 1:
			loader.setIgnoreHeader(true);
			break;
		}
		loader.setRowName(rowName);
		loader.setColumnNames(colNames);
		loader.setIgnoreColumns(ignoreCol);
		return this.loadCsvDocument(loader, domImpl, documentName);
	}

	@Override
	public Document loadSqlData(DOMImplementation domImpl, String filename, char separator, char escape, char enclose,
			boolean col1isnames, String documentName, int ignoreHeader, String rowName, String colNames[], boolean ignoreCol[],
			boolean col2attr[]) {
		CsvLoader loader = this.createCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(col1isnames);
		switch(ignoreHeader) {
		case 0:
			loader.setIgnoreHeader(false);
			break;
		case 1:
			loader.setIgnoreHeader(true);
			break;
		}
		loader.setRowName(rowName);
		loader.setColumnNames(colNames);
		loader.setIgnoreColumns(ignoreCol);
		// The fullest CSV variant sets every option from the shorter overloads plus the
		// column-to-attribute flags, all before loading begins.
		loader.setColumn2Attribute(col2attr);
		return this.loadCsvDocument(loader, domImpl, documentName);
	}

}
