/*
 * Tests the IP Calc tab's queries and the scripting engine's IP functions against a local dnsmasq
 * that serves a small test zone. One main window and one dnsmasq process serve every test in the
 * class, so settings changed in a test stay in effect for the tests after it. A query is typed
 * into the combo box's editor and run with an action event, as Enter would run it. calc then waits
 * until the combo box is enabled again and the progress text is gone, and returns only the text
 * appended to the output area. The setup needs dnsmasq, either at /usr/sbin/dnsmasq or on the
 * PATH, and a file system with POSIX permissions.
 */
package org.obmelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obmelio.GuiHelper.click;
import static org.obmelio.GuiHelper.onEdt;
import static org.obmelio.GuiHelper.waitUntil;
import static org.obmelio.GuiHelper.window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The IP Calc tab's queries, run as Enter in its combo box runs them, and the IP functions. */
class IpCalcTest {

	/**
	 * Shared by all tests and set up once in start.
	 */
	private static TFxGUI gui;
	private static Process dnsmasq;

	@BeforeAll
	static void start() throws Exception {
		// dnsmasq drops its privileges before it reads the hosts file, so everyone may read it.
		Path folder = Files.createTempDirectory("dns", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
		Path hosts = Files.writeString(folder.resolve("hosts"), "10.1.2.3 www.example.test\n10.1.2.1 gw.example.test\n10.1.2.10 mail.example.test\n10.1.2.5 db.example.test\n");
		Files.setPosixFilePermissions(hosts, PosixFilePermissions.fromString("rw-r--r--"));
		// Uses /usr/sbin/dnsmasq if it is executable, otherwise leaves the PATH to find it.
		String binary = Files.isExecutable(Path.of("/usr/sbin/dnsmasq")) ? "/usr/sbin/dnsmasq" : "dnsmasq";
		dnsmasq = new ProcessBuilder(binary, "--keep-in-foreground", "--port=5353", "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv",
				"--no-hosts", "--addn-hosts=" + hosts, "--local=/example.test/", "--local=/2.1.10.in-addr.arpa/", "--local=/#/",
				"--mx-host=example.test,mail.example.test,10", "--cname=alias.example.test,www.example.test").inheritIO().start();
		gui = GuiHelper.start();
		onEdt(() -> {
			// Shows the IP Calc tab, turns on the use-server option and points it at dnsmasq.
			gui.mainTabs.setSelectedIndex(gui.calcTabIndex - 1);
			gui.useServerCheck.doClick();
			gui.serverField.setText("127.0.0.1:5353");
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		GuiHelper.close();
		// Stops dnsmasq after the window is closed.
		dnsmasq.destroy();
	}

	/** Types the query and presses Enter; gives the length of the output before. */
	private static int enter(String query) throws Exception {
		// Records the output length before the query, so the caller can cut out only what the
		// query appends.
		int start = onEdt(() -> {
			gui.queryCombo.getEditor().setItem(query);
			return gui.outputArea.getText().length();
		});
		// Posted with later, because a query such as aggregate opens a modal dialog that would
		// block this call.
		GuiHelper.later(() -> ((JTextField) gui.queryCombo.getEditor().getEditorComponent()).postActionEvent());
		return start;
	}

	/** Runs the query and gives what it appended once it is done. */
	private static String calc(String query) throws Exception {
		int start = enter(query);
		// Gives the query time to disable the combo box; checked at once, the wait could pass
		// before the query has started.
		Thread.sleep(100);
		waitUntil(() -> gui.queryCombo.isEnabled() && !gui.outputArea.getText().contains("(<ESC> to cancel)..."));
		return onEdt(() -> gui.outputArea.getText().substring(start));
	}

	@Test
	void ipv4AddressShowsItsNetwork() throws Exception {
		// For a /24 the network ends in .0 and the broadcast in .255. That leaves .1 to .254 as
		// hosts, 2^8 - 2 = 254.
		assertEquals("> 192.168.1.10/24\n\n"
				+ "Address:       192.168.1.10\n"
				+ "Address Type:  Private\n"
				+ "Netmask:       255.255.255.0 = 24\n"
				+ "Wildcard:      0.0.0.255\n"
				+ "-\n"
				+ "Network:       192.168.1.0/24\n"
				+ "Host Min:      192.168.1.1\n"
				+ "Host Max:      192.168.1.254\n"
				+ "Broadcast:     192.168.1.255\n"
				+ "Hosts/Net:     254\n"
				+ "-\n"
				+ "Prev Networks: 192.168.0.0/24, 192.168.0.128/25, 192.168.0.192/26, 192.168.0.224/27, \n"
				+ "               192.168.0.240/28, 192.168.0.248/29, 192.168.0.252/30, 192.168.0.254/31\n"
				+ "Next Network:  192.168.2.0/24\n\n", calc("192.168.1.10/24"));
		// The query goes to the top of the combo box's history.
		assertEquals("192.168.1.10/24", onEdt(() -> gui.queryCombo.getItemAt(0)));
	}

	@Test
	void ipv6AddressShowsBothForms() throws Exception {
		String output = calc("2001:db8::1/64");
		assertTrue(output.contains("Address Type:  Documentation\n"
				+ "Expanded:      2001:0db8:0000:0000:0000:0000:0000:0001\n"
				+ "Compressed:    2001:db8::1\n"
				+ "Netmask:       ffff:ffff:ffff:ffff:: = 64\n"), output);
		// A /64 leaves 64 host bits, and 2^64 = 18,446,744,073,709,551,616 is shown with nothing
		// subtracted.
		assertTrue(output.contains("Host Max:      2001:db8::ffff:ffff:ffff:ffff\nHosts/Net:     18,446,744,073,709,551,616\n"), output);
		assertTrue(output.contains("Next Network:  2001:db8:0:1::/64\n"), output);
	}

	@Test
	void networksSplitRangesAndLayouts() throws Exception {
		// Splitting a /24 into /26 networks gives 2^(26-24) = 4 subnets, 64 addresses apart.
		assertTrue(calc("10.0.0.0/24 /26").endsWith("-\n10.0.0.0/24 => /26 (4)\n - 10.0.0.0/26\n - 10.0.0.64/26\n - 10.0.0.128/26\n - 10.0.0.192/26\n\n"));
		// The range .1 to .6 becomes aligned blocks: .1/32, .2/31 for .2 and .3, .4/31 for .4 and
		// .5, and .6/32.
		assertEquals("> 10.0.0.1 - 10.0.0.6\n\n10.0.0.1/32\n10.0.0.2/31\n10.0.0.4/31\n10.0.0.6/32\n\n", calc("10.0.0.1 - 10.0.0.6"));
		// 50 hosts need a /26 (62 usable), four /26 fit a /24, and two /24 fit a /23.
		String layout = calc("2x4x50 10.0.0.0");
		assertTrue(layout.startsWith("> 2x4x50 10.0.0.0\n\n/23 => 2 x /24 => 4 x /26 (62 Hosts)\n-\n10.0.0.0/23, 10.0.0.0/24, 10.0.0.0/26\n"), layout);
		// Two times four gives 8 leaf lines after the four lines of the heading.
		assertEquals(8, layout.split("\n").length - 4);
		assertTrue(layout.endsWith("10.0.0.0/23, 10.0.1.0/24, 10.0.1.192/26\n\n"), layout);
		// Spaces around the x give the same output.
		assertEquals(layout.replace("2x4x50", "2 x 4 x 50"), calc("2 x 4 x 50 10.0.0.0"));
		// A /8 split into /25 networks gives 2^17 = 131,072 subnets, too many to list.
		assertTrue(calc("10.0.0.0/8 /25").contains("10.0.0.0/8 => /25 (131,072)\n - Too Many Entries\n"));
	}

	@Test
	void aggregateAsksForTheListAndFillsGaps() throws Exception {
		// Uses enter, not calc, because aggregate waits for input in a modal dialog.
		enter("aggregate 2");
		InputDialog dialog = window(InputDialog.class, "Input");
		onEdt(() -> {
			gui.inputArea.setText("10.0.0.0/25\n10.0.0.128/25\n10.0.1.0/24\n10.0.3.0/24\n");
			return null;
		});
		click(dialog, "OK");
		waitUntil(() -> gui.queryCombo.isEnabled() && gui.outputArea.getText().contains("fill gaps"));
		assertTrue(onEdt(() -> gui.outputArea.getText()).endsWith("> aggregate subnets/hosts (fill gaps)\n\n"
				+ "IPv4 Supernet: 10.0.0.0/22\n 10.0.0.0/23\n - 10.0.2.0/24\n 10.0.3.0/24\n\n"));
		// The aggregated networks are also kept in the result set.
		assertTrue(gui.resultSet.containsAll(java.util.List.of("10.0.0.0/23", "10.0.3.0/24")));
	}

	@Test
	void invalidQueriesAndHelp() throws Exception {
		assertEquals("ERROR: Invalid syntax - 'foo bar' - type 'help or usage' for help\n\n", calc("foo bar"));
		// An octet of 300 is out of range, so the query is rejected as bad syntax.
		assertEquals("ERROR: Invalid syntax - '10.0.0.300/24' - type 'help or usage' for help\n\n", calc("10.0.0.300/24"));
		String help = calc("help");
		assertTrue(help.startsWith("Usage:\n") && help.contains("nslookup <type> <name>"), help);
	}

	@Test
	void lookupsAskTheConfiguredServer() throws Exception {
		assertEquals("> nslookup www.example.test\n\nName:          www.example.test\nAddress:       10.1.2.3\n\n", calc("nslookup www.example.test"));
		assertTrue(calc("nslookup alias.example.test").contains("               -> www.example.test\nAddress:       10.1.2.3\n"));
		assertTrue(calc("nslookup mx example.test").contains("Query Type:    MX\nAnswer:        10 mail.example.test.\n"));
		assertTrue(calc("nslookup 10.1.2.3").contains("Address:       10.1.2.3\nName:          www.example.test\n"));
		// The IPv6 address has no reverse record in dnsmasq, so its name is undefined.
		assertTrue(calc("nslookup 2001:db8::5").contains("Address:       2001:db8::5\nName:          undefined\n"));
		// A short name of hex letters is a name: the search domains complete it.
		onEdt(() -> {
			// The search domains stay on for the later tests in this shared window.
			gui.searchDomainsCheck.doClick();
			gui.searchDomainsField.setText("example.test");
			return null;
		});
		assertEquals("> nslookup db\n\nName:          db.example.test\nAddress:       10.1.2.5\n\n", calc("nslookup db"));
		// A /30 sweep covers .0 to .3 and marks the network [N] and the broadcast [B]. Only .1 and
		// .2 count as hosts, and .2 has no name, which gives Total Hosts 2 and Undefined 1.
		String sweep = calc("nslookup 10.1.2.0/30");
		assertTrue(sweep.contains("10.1.2.0     [N] undefined\n10.1.2.1         gw.example.test\n10.1.2.2         undefined\n10.1.2.3     [B] www.example.test\n"), sweep);
		assertTrue(sweep.contains("Total Hosts: 2, Undefined: 1\n"), sweep);
	}

	@Test
	void escapeCancelsALongSweep() throws Exception {
		// A /16 sweep covers 65,536 addresses, long enough to be cancelled while it runs.
		int start = enter("nslookup 10.1.0.0/16");
		// Waits until the progress count has started, so the sweep is really running before it is
		// cancelled.
		waitUntil(() -> gui.outputArea.getText().matches("(?s).*Resolving \\(<ESC> to cancel\\)\\.\\.\\. [1-9].*"));
		// Runs the tab's ESCAPE action directly instead of sending a key event.
		onEdt(() -> {
			((javax.swing.JComponent) gui.mainTabs.getComponentAt(gui.calcTabIndex - 1)).getActionMap().get("ESCAPE").actionPerformed(null);
			return null;
		});
		waitUntil(() -> gui.queryCombo.isEnabled());
		assertEquals("ERROR: Cancelled - 'nslookup 10.1.0.0/16'\n\n", onEdt(() -> gui.outputArea.getText().substring(start)));
	}

	@Test
	void ipFunctionsKeepToTheirBounds() throws Exception {
		String[][] cases = {
				{ "ip", "255.255.255.255", "1", null }, { "ip", "0.0.0.0", "-1", null }, { "ip", "10.0.0.255", "1", "10.0.1.0" },
				{ "ip", "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff", "1", null }, { "ip", "::", "-1", null },
				{ "_isip", "null/24", "true", null }, { "_isip", "1.2.3.256", "true", null }, { "_isip", "1.2.3.4/33", "true", null },
				{ "_isip", "1.2.3.4 255.0.255.0", "true", null }, { "_isip", "1.2.3.4 255.255.240.0", "true", "1.2.3.4/20" },
				{ "_isip", "1:2:3:4:5:6:7:8::", "true", null }, { "_isip", "1::2::3", "true", null },
				{ "_isip", "2001:DB8:0:0:1:0:0:1", "false", "2001:db8::1:0:0:1" }, { "_isip", "1:0:0:2:0:0:0:3", "true", "1:0:0:2::3/128" },
				{ "_isip", "::ffff:10.1.2.3/120", "true", "::ffff:a01:203/120" },
				{ "ipfirst", "10.0.0.8/31", null, "10.0.0.8" }, { "iplast", "10.0.0.8/30", null, "10.0.0.10" }, { "iplast", "10.0.0.8/30", "true", "10.0.0.11" },
				{ "_iptype", "255.255.255.255", null, "Broadcast" }, { "_iptype", "240.0.0.1", null, "Reserved" }, { "_iptype", "100.64.0.1", null, "Shared" },
				{ "_iptype", "8.8.8.8", null, "Public" }, { "_iptype", "::ffff:1.2.3.4", null, "IPv4-Mapped" }, { "_iptype", "fd00::1", null, "Unique Local" },
				{ "_iptype", "4000::", null, "Reserved" },
				{ "_range2cidr", "10.0.0.6 - 10.0.0.1", null, null }, { "_range2cidr", "::1 - ::8", null, "::1/128,::2/127,::4/126,::8/128" },
				{ "_ipsplit", "10.0.0.0/24", "/4", "0.0.0.0/4" }, { "_ipsplit", "::/26", "x4", "::/24" }, { "_ipsplit", "::/26", "x5", "::/23" },
				{ "_ipsplit", "10.0.0.0/1", "x4", null }, { "_ipsplit", "10.0.0.0/24", "/33", null }, { "_ipsplit", "::/64", "/81", "overflow 17 81" },
				{ "supernet", "10.0.0.0/23", "10.0.3.0/24", "10.0.0.0/22" }, { "supernet", "10.0.0.0/24", "10.0.2.0/24", "~10.0.0.0/22" },
				{ "supernet", "10.0.0.0/24", "::1", null },
				{ "_aggregate", "10.0.0.0/25,10.0.0.128/25,10.0.1.0/24,10.0.3.0/24", "2", "10.0.0.0/23,- 10.0.2.0/24,10.0.3.0/24" },
				{ "_aggregate", "2001:db8:8000::/33, 10.0.0.5, 10.0.0.1 - 10.0.0.4, 2001:db8::/33", "2", "10.0.0.1/32,10.0.0.2/31,10.0.0.4/31,2001:db8::/32" },
				{ "_aggregate", "10.0.0.0/24,bogus", "2", null }, { "_aggregate", "10.0.0.9 - 10.0.0.1", "2", null } };
		for (String[] test : cases) {
			// Whole numbers become Integer and true or false become Boolean; any other text is
			// passed as a string. A null argument means the function is called with the input
			// alone.
			Object argument = test[2] == null ? null : test[2].matches("-?\\d+") ? (Object) Integer.valueOf(test[2]) : test[2].matches("true|false") ? (Object) Boolean.valueOf(test[2]) : test[2];
			// Calls the function in the script engine directly, without the GUI.
			Object result = argument == null ? gui.scriptEngine.invokeFunction(test[0], test[1]) : gui.scriptEngine.invokeFunction(test[0], test[1], argument);
			// The failure message names the case.
			assertEquals(test[3], result, String.join(" ", test[0], test[1], String.valueOf(test[2])));
		}
		assertNull(gui.scriptEngine.invokeFunction("smask", "bogus", 0));
	}
}
