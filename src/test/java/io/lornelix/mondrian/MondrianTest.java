/*
 * Runs the Mondrian main class in a separate JVM against a loopback HTTP server that serves
 * descriptor lines, then checks the schema XML it writes. Each descriptor line joins a name, a
 * kind (fact or dim), semicolon-separated column,type pairs and semicolon-separated aggregates
 * with bars. The run helper ties together the server, a temporary working directory and the child
 * process. The all helper flattens chosen attributes of matching elements into strings so that one
 * assertion can compare one list.
 */
package io.lornelix.mondrian;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MondrianTest {

	@Test
	public void writesCubesAndSharedDimensions() throws Exception {
		// Only fact lines are expected to yield cubes, tables and dimensions; the dim line regions
		// adds none of them.
		Element schema = run("sales|fact|region,STRING;client,STRING;Amount,DOUBLE;price,DOUBLE;qty,INT|SUM(Amount);COUNT(Amount);MIN(price);MAX(price);COUNT(DISTINCT client);SUM(qty)",
				"regions|dim|region,STRING;label,STRING|",
				"stock|fact|region,STRING;store,INT;level,DOUBLE;qty,INT|MAX(qty)");
		List<String> dims = all(schema, "Dimension", "name");
		// Dimensions are the fact columns left after aggregation, in order; stock's region is
		// expected with a trailing space, unlike sales' region.
		assertEquals(Arrays.asList("region", "client", "region ", "store", "level"), dims);
		// Column types map STRING to String, INT to Integer and DOUBLE to Numeric.
		assertEquals(Arrays.asList("region String", "client String", "region String", "store Integer", "level Numeric"), all(schema, "Level", "column", "type"));
		// The Dimensions' tables first, then the cubes'.
		assertEquals(Arrays.asList("sales", "sales", "stock", "stock", "stock", "sales", "stock"), all(schema, "Table", "name"));
		NodeList cubes = schema.getElementsByTagName("Cube");
		assertEquals(2, cubes.getLength());
		Element sales = (Element) cubes.item(0), stock = (Element) cubes.item(1);
		assertEquals("sales", sales.getAttribute("name"));
		assertEquals("stock", stock.getAttribute("name"));
		// The first two dimensions belong to sales and are used under the same name; the next
		// three belong to stock.
		assertEquals(dims.subList(0, 2), all(sales, "DimensionUsage", "source"));
		assertEquals(dims.subList(0, 2), all(sales, "DimensionUsage", "name"));
		assertEquals(dims.subList(2, 5), all(stock, "DimensionUsage", "source"));
		// A count measure with no column comes first, then one measure per aggregate in order; avg
		// is added only for Amount, which has both SUM and COUNT, while qty has SUM alone.
		assertEquals(Arrays.asList("count  count", "Amount Amount sum", "price min price min", "price max price max",
				"client distinct client distinct-count", "qty qty sum", "Amount avg Amount avg"), all(sales, "Measure", "name", "column", "aggregator"));
		assertEquals(Arrays.asList("count  count", "qty max qty max"), all(stock, "Measure", "name", "column", "aggregator"));
	}

	@Test
	public void measuresAndDimensionsFollowTheAggregates() throws Exception {
		// The fact e has no aggregates yet still gets a count measure and the level x.
		Element schema = run("t|fact|a,INT;b,INT;c,STRING|SUM(If(a>0,a,0));SUM(Ifa);SUM(a+b);COUNT(DISTINCT);MAX(b);COUNT(b);COUNT(DISTINCT c)",
				"e|fact|x,INT|");
		// Expressions, If... names and COUNT(DISTINCT) alone give no measure, and a is left a dimension;
		// MAX with COUNT gives no avg, and a COUNT(DISTINCT) column stays a dimension.
		assertEquals(Arrays.asList("a", "c", "x"), all(schema, "Level", "column"));
		assertEquals(Arrays.asList("count count", "b max max", "c distinct distinct-count", "count count"), all(schema, "Measure", "name", "aggregator"));
	}

	// Serves the descriptor lines, runs Mondrian as its users do and returns the schema it writes.
	static Element run(String... lines) throws Exception {
		byte[] body = String.join("\n", lines).getBytes("UTF-8");
		// Port 0 takes a free port, which is read back below for the API base URL; every path
		// under /descriptors/ gets the same body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/descriptors/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The child runs in this directory, so its schema is read from
		// webapps/mondrian/WEB-INF/schema/default.xml beneath it.
		File dir = Files.createTempDirectory("mondrian").toFile();
		File schemaDir = new File(dir, "webapps/mondrian/WEB-INF/schema");
		schemaDir.mkdirs();
		// The current JVM and classpath give the child the same compiled classes.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Mondrian.class.getName());
		pb.environment().put("INDEXIMA_API", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			// A nonzero exit fails the test, and the server stops either way.
			assertEquals(0, pb.directory(dir).inheritIO().start().waitFor());
		}
		finally {
			server.stop(0);
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(schemaDir, "default.xml")).getDocumentElement();
	}

	// The values of the attributes named, joined by spaces, for each element named tag under e.
	static List<String> all(Element e, String tag, String... attrs) {
		List<String> values = new ArrayList<>();
		NodeList nodes = e.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			StringBuilder value = new StringBuilder();
			// A missing attribute yields an empty string, so its place is kept, as in "count
			// count" with two spaces.
			for (String attr : attrs)
				value.append(value.length() > 0 ? " " : "").append(node.getAttribute(attr));
			values.add(value.toString());
		}
		return values;
	}
}
