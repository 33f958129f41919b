/*
 * Reads table descriptors line by line from the descriptors endpoint under the INDEXIMA_API
 * environment variable and writes a Mondrian schema XML file. Each descriptor line is
 * pipe-separated into table name, type, columns and aggregates, and "dim" tables are skipped.
 * Every other table becomes a cube with a count measure, sum/min/max and distinct-count measures,
 * and an avg wherever a column has both SUM and COUNT. Columns with no such measure become shared
 * dimensions, which are written directly. Cube text is buffered across all tables and appended
 * after every dimension.
 */
package io.lornelix.mondrian;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class Mondrian {

	public static void main(String args[]) throws IOException {

		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(System.getenv("INDEXIMA_API") + "/descriptors/").openStream()));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("webapps/mondrian/WEB-INF/schema/default.xml")));
		out.append("<?xml version=\"1.0\"?>\n");
		out.append("<Schema name=\"default\">\n");
		StringBuilder cube = new StringBuilder(1024);
		HashMap<String, String> colPostfixes = new HashMap<>();

		for (String line=in.readLine();line!=null;line=in.readLine()) {
			// The -1 limit keeps trailing empty fields, e.g.
			// "t|fact|a,INT;b,DOUBLE|SUM(b);COUNT(b)" gives four parts.
			String[] part = line.split("\\|", -1);
			String tableName = part[0];
			String tableType = part[1];
			if (tableType.equals("dim"))
				continue;
			String[] cols = part[2].split(";");
			String[] aggs = part[3].split(";");

			StringBuilder dims = new StringBuilder(1024);
			StringBuilder measures = new StringBuilder(1024);
			HashMap<String, ArrayList<String>> hmeasures = new HashMap<>();
			// The column names as the aggregates write them, by lower-cased name.
			HashMap<String, String> colNames = new HashMap<>();

			cube.append("<Cube name=\"" + tableName + "\">\n");
			cube.append("<Table name=\"" + tableName + "\"/>\n");

			measures.append("<Measure name=\"count\" aggregator=\"count\" />\n");

			for (String agg : aggs) {
				// Spaces and parentheses are delimiters, so "SUM(b)" yields "SUM","b" and
				// "COUNT(DISTINCT x)" yields "COUNT","DISTINCT","x".
				StringTokenizer tok = new StringTokenizer(agg, " ()", false);
				if (!tok.hasMoreTokens())
					continue;
				String op = tok.nextToken();
				if (!tok.hasMoreTokens())
					continue;
				String colName = tok.nextToken();

				if ("SUM".equals(op) || "MIN".equals(op) || "MAX".equals(op)) {
					// Only plain identifiers count as columns; an expression such as "a+b", or a
					// name starting with "If", gets no measure.
					boolean isColName = true;
					for (int n = 0; n < colName.length(); n++) {
						if (!Character.isJavaIdentifierPart(colName.charAt(n)))
							isColName = false;
					}
					if (isColName && !colName.startsWith("If")) {
						addOp(op, colName, hmeasures, colNames);
						op = op.toLowerCase();
						// A sum measure takes the bare column name, while min and max add " min"
						// or " max".
						String nameSuffix = "sum".equals(op) ? "" : " " + op;
						if (!"count".equals(op))
							measures.append("<Measure name=\"" + colName + nameSuffix + "\" column=\"" + colName + "\" aggregator=\"" + op +"\" />\n");
					}
				}
				else if ("COUNT".equals(op)) {
					if ("DISTINCT".equals(colName)) {
						// A COUNT(DISTINCT) with no column after DISTINCT is skipped.
						if (!tok.hasMoreTokens())
							continue;
						colName = tok.nextToken();
						measures.append("<Measure name=\"" + colName + " distinct\" column=\"" + colName + "\" aggregator=\"distinct-count\" />\n");
					}
					else {
						addOp(op, colName, hmeasures, colNames);
					}
				}
			}

			// SUM(b) with COUNT(B) gives "b avg", because keys are lower-cased and the display
			// name is the first spelling seen.
			for (String colName : hmeasures.keySet()) {
				ArrayList<String> vops = hmeasures.get(colName);
				if (vops.contains("SUM") && vops.contains("COUNT"))
					measures.append("<Measure name=\"" + colNames.get(colName) + " avg\" column=\"" + colNames.get(colName) + "\" aggregator=\"avg\" />\n");
			}

			for (String col : cols) {
				String[] colTab = col.split(",");
				String colName = colTab[0];
				String colType = colTab[1];
				// Other types pass through unchanged and are only capitalised below, e.g. "STRING"
				// becomes "String".
				if (colType.equals("TINYINT") || colType.equals("SMALLINT") || colType.equals("INT") || colType.equals("BIGINT"))
					colType = "Integer";
				else if (colType.equals("FLOAT") || colType.equals("DOUBLE"))
					colType = "Numeric";

				// Columns are matched case-insensitively; a column used only in COUNT(DISTINCT) is
				// not in hmeasures, so it still becomes a dimension.
				if (hmeasures.get(colName.toLowerCase()) == null) { // this is a dimension
					// colPostfixes spans all tables, so each reuse of a column name adds one more
					// trailing space, e.g. "a" then "a ", keeping shared dimension names distinct.
					String postFix = colPostfixes.get(colName);
					if (postFix == null)
						postFix = "";
					colPostfixes.put(colName, postFix + " ");

					colType = colType.substring(0, 1) + colType.substring(1).toLowerCase();

					dims.append("<Dimension name=\"" + colName + postFix +"\">\n");
					dims.append("<Hierarchy hasAll=\"true\" primaryKey=\"" + colName + "\">\n");
					dims.append("<Table name=\"" + tableName + "\"/>\n");
					dims.append("<Level name=\"" + colName + "\" column=\"" + colName + "\" type=\"" + colType + "\" uniqueMembers=\"false\"/>\n");
					dims.append("</Hierarchy>\n");
					dims.append("</Dimension>\n\n");

					cube.append("<DimensionUsage name=\"" + colName + postFix + "\" source=\"" + colName + postFix + "\"/>\n");
				}
			}

			out.append(dims);
			cube.append(measures);

			cube.append("</Cube>\n\n\n");
		}
		out.append(cube);
		out.append("</Schema>\n");
		out.close();
		in.close();
	}

	/**
	 * Appends op to the column's list under its lower-cased name; colNames keeps the first
	 * spelling.
	 */
	static void addOp(String op, String colName, HashMap<String, ArrayList<String>> hmeasures, HashMap<String, String> colNames) {
		ArrayList<String> vops = hmeasures.get(colName.toLowerCase());
		if (vops == null)
			vops = new ArrayList<>();
		vops.add(op);
		hmeasures.put(colName.toLowerCase(), vops);
		colNames.putIfAbsent(colName.toLowerCase(), colName);
	}
}
