/*
 * Runs one IP-calculator query on a SwingWorker background thread and then writes its text result
 * into the GUI output area. runQuery, called from doInBackground, chooses a branch by matching the
 * query against patterns: an address range, an address or network with an optional split, an
 * aggregate of the input text, an nslookup, or a chain of subnet multiplications. Each branch
 * calls functions through gui.scriptEngine and builds report text in output, while collecting
 * CIDRs in results and ranges. A subnet reverse-lookup publishes progress triples, and process
 * uses them to rewrite a status line. Exceptions are caught and kept in error, so done, running on
 * the event thread afterwards, re-enables the controls, removes the status line and shows either
 * the report or an error chosen by the exception's message.
 */
package org.obmelio;

import java.awt.Cursor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;

/**
 * Publishes Integer[] progress triples of percentage, timeout count and addresses processed; the
 * Void result carries nothing.
 */
final class CalcWorker extends SwingWorker<Void, Integer[]> {

    /**
     * Shared window whose controls and script engine are read in the background and whose
     * collections and output area are updated in done.
     */
    private TFxGUI gui;

    /**
     * Echoed at the top of the report and stored in the query history; runQuery rewrites it to
     * "aggregate N" or "nslookup host", so done shows the normalized form.
     */
    private String query = null;
    /**
     * Set only by the aggregate branch; when present, it replaces the query both in the "> "
     * header line and in the highlight length that done computes.
     */
    private String label = null;
    /**
     * Length of the "address/bits" text on the Network line, set only when the entered address
     * differs from its network address; zero means done adds no network highlight.
     */
    private int networkLength = 0;

    /**
     * Text read by the aggregate branch, one address, network or range per line.
     */
    private String input = null;
    /**
     * Report text; its first two lines are the "> query" echo and a blank line, which done skips
     * when it fills outputLines.
     */
    private StringBuilder output = new StringBuilder();

    private Highlighter highlighter;

    /**
     * CIDR strings handed to gui.resultSet in done; the aggregate branch adds an empty string
     * between the IPv4 and IPv6 groups.
     */
    private ArrayList<String> results;
    /**
     * Alternative block layouts from a numeric "count/prefix" split, copied to gui.allRanges in
     * done.
     */
    private ArrayList<String> ranges;
    /**
     * Filled in done from the report lines after the first two, but only while it is still empty.
     */
    private ArrayList<String> outputLines;

    /**
     * Null on success; done maps the messages "overflow", "dns" and "null" to specific user
     * messages, and any other exception to an unknown error.
     */
    private Exception error;

    /**
     * Last published percentage and timeout count, so a progress chunk is published only when one
     * of them changes.
     */
    private int lastPercent;
    private int lastTimeouts;

    /**
     * Number of reverse lookups that returned null during a subnet scan.
     */
    private int timeouts;

    /**
     * A numeric split is rejected when split2 - bits exceeds this, which caps the block count
     * 2^(split2 - bits) at 65536.
     */
    private final int limit; // maximum number of split bits

    /**
     * Captures the output area's highlighter so done can mark the echoed query and the network
     * text once the report is appended.
     */
    CalcWorker(TFxGUI gui, String query, String input) {
        super();
        this.gui = gui;
        this.highlighter = this.gui.outputArea.getHighlighter();
        this.results = new ArrayList<String>();
        this.ranges = new ArrayList<String>();
        this.outputLines = new ArrayList<String>();
        this.error = null;
        this.lastPercent = 0;
        this.lastTimeouts = 0;
        this.timeouts = 0;
        this.limit = 16;
        this.query = query;
        this.input = input;
    }

    /**
     * Returns null in every path; a failure is recorded in error instead of being thrown, and most
     * invalid input is signalled by throwing ScriptException("null") inside the try.
     */
    private Void runQuery() {
        try {
            // The typed server is passed only when the custom-server box is checked; otherwise
            // null is passed and the client's own server is shown in the field.
            DnsLookup dnsClient = gui.renderer.openDnsClient(gui.useServerCheck.isSelected() ? gui.serverField.getText() : null);

            // get current server info and populate server field
            if (!gui.useServerCheck.isSelected()) {
                String server;
                if ((server = dnsClient.getServer()) != null) {
                    // Whitespace-separated servers become a comma list: "a b" turns into "[a, b]"
                    // through Arrays.toString, and the bracket removal leaves "a, b".
                    String[] servers = server.split("\\s+");
                    gui.serverField.setText(Arrays.toString(servers).replaceAll("[\\[\\]]", ""));
                } else {
                    gui.serverField.setText("null");
                }
            }

            boolean isRange = false;

            // convert ranges (e.g. '1.2.3.4 - 1.2.3.5')
            if (this.query.contains("-")) {
                // Splits on a dash with optional spaces around it, so "x - y" and "x-y" give the
                // same two parts.
                String[] range = this.query.split("\\s*-\\s*");
                // Both sides must be IPv6-like (a colon) or both purely dotted digits; a mixed or
                // non-numeric pair is not treated as a range and falls through to the later
                // patterns.
                if (range[0].contains(":") && range[1].contains(":")) {
                    isRange = true;
                } else if (range[0].matches("^[0-9\\.]+$") && range[1].matches("^[0-9\\.]+$")) {
                    isRange = true;
                }
            }

            if (isRange) {
                // convert range to cidrs
                String cidrs;
                // _range2cidr returns a comma-separated CIDR list covering the range; each entry
                // is printed on its own line and recorded in results, and a null result becomes an
                // invalid-syntax error.
                if ((cidrs = (String) gui.scriptEngine.invokeFunction("_range2cidr", this.query)) == null) throw new ScriptException("null");
                String[] values = cidrs.split(",");
                output.append("> " + this.query + "\n\n");
                for (int i = 0; i < values.length; i++) {
                    output.append(values[i] + "\n");
                    results.add(values[i]);
                }
                return null;
            }

            // calculate/convert networks
            if (this.query.matches("(?i)[0-9a-f:\\. /]+")) {
                // process any ip addresses/networks
                String address = this.query;
                // Splits the query on whitespace so a trailing prefix term can be peeled off from
                // the address part.
                String[] values = this.query.split("\\s+");
                String cidr = null;
                // The last term counts as a split request when it matches "26", "/26" or "4/26";
                // the remaining terms are rejoined with single spaces, so a dotted-mask form such
                // as "address mask" stays intact for _isip.
                if (values.length > 1 && values[values.length - 1].matches("(?i)(?:(?:\\d+)?/)?\\d+")) {
                    cidr = values[values.length - 1];
                    StringBuilder buffer = new StringBuilder(values[0]);
                    for (int i = 1; i < values.length - 1; i++) {
                        buffer.append(" " + values[i]);
                    }
                    address = buffer.toString();
                }
                String network;
                // _isip with true yields "ip/bits"; a null here means the address did not parse
                // and ends in an invalid-syntax error.
                if ((network = (String) gui.scriptEngine.invokeFunction("_isip", address, true)) != null) {
                    // parse into address/cidr components
                    String[] values2 = network.split("\\/");
                    String ip = values2[0];
                    int bits = Integer.parseInt(values2[1]);
                    boolean isv6 = ip.contains(":");
                    int netbits = (isv6 ? 128 : 32);

                    // Host bits: a /24 IPv4 network gives 32 - 24 = 8, a /64 IPv6 network 128 - 64
                    // = 64.
                    int hosts = netbits - bits;

                    output.append("> " + this.query + "\n\n");

                    // output address info
                    output.append("Address:       " + ip + "\n");

                    // display type of address
                    String iptype;
                    // The Address Type line appears only when _iptype returns a value.
                    if ((iptype = (String) gui.scriptEngine.invokeFunction("_iptype", network)) != null) output.append("Address Type:  " + iptype + "\n");

                    // output netmask info
                    String mask = (String) gui.scriptEngine.invokeFunction("smask", network, 0);
                    // IPv6 shows expanded and compressed forms through ip(network, 0, 2) and
                    // ip(network, 0, 1) and no wildcard; IPv4 adds a wildcard from smask mode 1.
                    if (isv6) {
                        output.append("Expanded:      " + gui.scriptEngine.invokeFunction("ip", network, 0, 2) + "\n");
                        output.append("Compressed:    " + gui.scriptEngine.invokeFunction("ip", network, 0, 1) + "\n");
                        output.append("Netmask:       " + mask + " = " + bits + "\n");
                    } else {
                        output.append("Netmask:       " + mask + " = " + bits + "\n");
                        String wildcard = (String) gui.scriptEngine.invokeFunction("smask", network, 1);
                        output.append("Wildcard:      " + wildcard + "\n");
                    }

                    // output network and next network info
                    String netAddress = (String) gui.scriptEngine.invokeFunction("network", network);
                    // Without a trailing split term the network details are printed; with one, the
                    // split branch below runs instead.
                    if (cidr == null) {
                        // A /32 or /128 has zero host bits and stops after the address and netmask
                        // lines.
                        if (hosts > 0) {
                            output.append("-\n");
                            // The next network is found by taking the block's last address
                            // (broadcast for IPv4 with more than one host bit, iplast otherwise),
                            // stepping one address forward and taking its network at the same
                            // prefix, so for a /24 the step from the broadcast lands on the next
                            // /24's base.
                            boolean useBroadcast = !isv6 && hosts > 1;
                            String net = (String) gui.scriptEngine.invokeFunction(useBroadcast ? "broadcast" : "iplast", netAddress + "/" + bits);
                            String newnet = (String) gui.scriptEngine.invokeFunction("ip", net, 1);
                            String next = (String) gui.scriptEngine.invokeFunction("network", newnet + "/" + bits);
                            // The highlight covers address, slash and prefix: an 8-character
                            // network address with /24 gives 8 + 2 + 1 = 11 characters.
                            if (!ip.equals(netAddress)) networkLength = netAddress.length() + String.valueOf(bits).length() + 1;
                            output.append("Network:       " + netAddress + "/" + bits + "\n");
                            output.append("Host Min:      " + gui.scriptEngine.invokeFunction("ipfirst", network) + "\n");
                            output.append("Host Max:      " + gui.scriptEngine.invokeFunction("iplast", network) + "\n");
                            if (!isv6 && hosts > 1) output.append("Broadcast:     " + gui.scriptEngine.invokeFunction("broadcast", network) + "\n");
                            String number;
                            // output number of hosts (subtract network/broadcast addresses for v4)
                            if (hosts <= 32) {
                                double number_of_hosts = Math.pow(2, hosts);
                                number = String.valueOf(Math.round(number_of_hosts >= 4 ? (number_of_hosts - (isv6 ? 0 : 2)) : number_of_hosts == 2 ? 2 : 1));
                            } else {   // use BigIntegers for larger ranges
                                // Only IPv6 can exceed 32 host bits here, so the BigInteger count
                                // is the full 2^hosts with no subtraction.
                                number = BigInteger.TWO.pow(hosts).toString();
                            }
                            output.append("Hosts/Net:     " + TFxGUI.formatCount(number) + "\n");

                            // output prev/next networks
                            ArrayList<String> prevnet = new ArrayList<>();
                            // cnet is the address just below the network start; the network
                            // containing it at each longer prefix is a preceding block, so an IPv4
                            // /24 yields eight entries from /24 to /31.
                            String cnet = (String) gui.scriptEngine.invokeFunction("ip", netAddress, -1);
                            for (int i = bits; i < (isv6 ? 65 : 32); i++) {
                                String pnet;
                                // A null from network at any prefix length discards the whole
                                // list, so no Prev line is printed.
                                if ((pnet = (String) gui.scriptEngine.invokeFunction("network", cnet + "/" + i)) != null) {
                                    prevnet.add(pnet + "/" + i);
                                } else {
                                    prevnet = null;
                                    break;
                                }
                            }
                            if (prevnet != null) {
                                output.append("-\n");
                                if (prevnet.size() > 1) output.append("Prev Networks: ");
                                else output.append("Prev Network:  ");
                                for (int i = 0; i < prevnet.size(); i++) {
                                    // Wraps after every fourth entry; the continuation indent is
                                    // 15 spaces to line up with the value column of the labels.
                                    if (i > 0 && i % 4 == 0) output.append("\n               ");
                                    output.append(prevnet.get(i));
                                    if (i < prevnet.size() - 1) output.append(", ");
                                }
                                output.append("\n");
                            }
                            if (next != null) {
                                // The "-" separator is printed here only when the previous-network
                                // block did not already print one.
                                if (prevnet == null) output.append("-\n");
                                output.append("Next Network:  " + next + "/" + bits + "\n");
                            }
                        }
                    } else {
                        // process stuff like 0/24 => 1, etc
                        if (cidr.matches("\\d+/\\d+")) {
                            int split1 = Integer.parseInt(cidr.split("/")[0]);
                            int split2 = Integer.parseInt(cidr.split("/")[1]);
                            int count1 = split1 + (split1 & 1);
                            // Example: a /24 with "3/26" gives 26 - 24 = 2, within the limit, and
                            // 2^2 = 4 blocks available.
                            if (split2 - bits <= limit) {
                                // The requested prefix must lie between the network's own prefix
                                // and the family's full length, otherwise it is an invalid-syntax
                                // error.
                                if (split2 >= bits && split2 <= (isv6 ? 128 : 32)) {
                                    BigInteger blockCount = BigInteger.TWO.pow(split2 - bits);
                                    int maxhostbits = split2;
                                    // The rounded count must be positive and fit in the available
                                    // blocks; "0/26" gives count1 0 and fails here.
                                    if (count1 > 0 && blockCount.compareTo(new BigInteger(String.valueOf(count1))) >= 0) {
                                        output.append("-\n");
                                        output.append(netAddress + "/" + bits + " => " + cidr + "\n");
                                        ArrayList<String> blockCidrs = new ArrayList<>();
                                        ArrayList<Integer> blockPrefixes = new ArrayList<>();
                                        String startnet = netAddress;
                                        int len;
                                        int netsize = 0;
                                        // Lays out count1 consecutive /maxhostbits blocks from the
                                        // network start; each next start is the block's last
                                        // address plus one, using broadcast for IPv4 prefixes
                                        // under /31 and iplast otherwise.
                                        for (int i = 0; i < count1; i++) {
                                            blockPrefixes.add(maxhostbits);
                                            String cidrstring = netAddress + "/" + maxhostbits;
                                            results.add(cidrstring);
                                            netsize = ((len = cidrstring.length()) > netsize ? len : netsize);
                                            blockCidrs.add(cidrstring);
                                            String broadcastip = (String) gui.scriptEngine.invokeFunction(!isv6 && maxhostbits < 31 ? "broadcast" : "iplast", cidrstring);
                                            netAddress = (String) gui.scriptEngine.invokeFunction("ip", broadcastip, 1);
                                        }
                                        // blocksLeft counts remaining space in /maxhostbits units,
                                        // and each following block subtracts the units it spans.
                                        BigInteger blocksLeft = blockCount.subtract(new BigInteger(String.valueOf(count1)));
                                        while (blocksLeft.compareTo(BigInteger.ZERO) == 1) {
                                            // Widens the prefix while the current start is aligned
                                            // to the larger block, so leftover space is covered by
                                            // the largest aligned blocks; split2 is never widened
                                            // back, so later blocks are at least as large.
                                            while (netAddress.equals(gui.scriptEngine.invokeFunction("network", netAddress + "/" + (split2 - 1)))) {
                                                --split2;
                                            }
                                            // Example: a /24 with "2/26" places two /26 blocks,
                                            // leaving 2 units from offset 128; that start is
                                            // aligned at /25 but not at /24, so split2 becomes 25,
                                            // count2 is 2^(26 - 25) = 2 and blocksLeft reaches
                                            // zero.
                                            BigInteger count2 = BigInteger.TWO.pow(maxhostbits - split2);
                                            blockPrefixes.add(split2);
                                            String cidrstring = netAddress + "/" + split2;
                                            results.add(cidrstring);
                                            netsize = ((len = cidrstring.length()) > netsize ? len : netsize);
                                            blockCidrs.add(cidrstring);
                                            String broadcastip = (String) gui.scriptEngine.invokeFunction(!isv6 && split2 < 31 ? "broadcast" : "iplast", cidrstring);
                                            netAddress = (String) gui.scriptEngine.invokeFunction("ip", broadcastip, 1);
                                            blocksLeft = blocksLeft.subtract(count2);
                                        }
                                        // Reversing the prefixes gives a second layout that starts
                                        // with the largest block; for the example, [26, 26, 25]
                                        // becomes [25, 26, 26].
                                        Collections.reverse(blockPrefixes);
                                        // output
                                        for (int i = 0; i < blockCidrs.size(); i++) {
                                            // Each line pairs a block of the first layout,
                                            // left-padded to the longest CIDR plus 10, with the
                                            // block at the same position in the reversed layout,
                                            // which is walked from the original network start.
                                            output.append(" - " + String.format("%1$-" + (netsize + 10) + "s", blockCidrs.get(i)) + " - " + startnet + "/" + blockPrefixes.get(i) + "\n");
                                            ranges.add(startnet + "/" + blockPrefixes.get(i));
                                            String broadcastip = (String) gui.scriptEngine.invokeFunction(!isv6 && blockPrefixes.get(i) < 31 ? "broadcast" : "iplast", startnet + "/" + blockPrefixes.get(i));
                                            startnet = (String) gui.scriptEngine.invokeFunction("ip", broadcastip, 1);
                                        }
                                    } else {
                                        throw new ScriptException("null");
                                    }
                                } else {
                                    throw new ScriptException("null");
                                }
                            } else { // overflow
                                throw new ScriptException("overflow");
                            }
                        } else {
                            // split network
                            String addrstring;
                            // Any other split term goes to _ipsplit; a reply starting with
                            // "overflow" carries, after spaces, an exponent for the entry count
                            // and the target prefix, and is shown as a count line with "Too Many
                            // Entries".
                            if ((addrstring = (String) gui.scriptEngine.invokeFunction("_ipsplit", address, cidr)) == null) throw new ScriptException("null");
                            if (addrstring.startsWith("overflow")) {
                                values2 = addrstring.split(" ");
                                output.append("-\n");
                                output.append(netAddress + "/" + bits + " => /" + values2[2] + " (" + TFxGUI.formatCount(BigInteger.TWO.pow(Integer.parseInt(values2[1])).toString()) + ")\n");
                                output.append(" - Too Many Entries\n");
                                return null;
                            } else if (addrstring.equals("{number overflow}")) {
                                throw new ScriptException("overflow");
                            } else {
                                // A regular reply is a comma list of CIDRs; the prefix of the
                                // first entry and the entry count form the heading line.
                                values2 = addrstring.split(",");
                                String localCidr2 = "/" + values2[0].split("\\/")[1];
                                output.append("-\n");
                                output.append(netAddress + "/" + bits + " => " + localCidr2 + " (" + TFxGUI.formatCount(String.valueOf(values2.length)) + ")\n");
                                // When a single result has a shorter prefix than the input
                                // network, that block is split back down to the input prefix, and
                                // those entries are listed one level deeper.
                                if (Integer.parseInt(values2[0].split("\\/")[1]) < bits && values2.length == 1) {
                                    String addrstring2;
                                    if ((addrstring2 = (String) gui.scriptEngine.invokeFunction("_ipsplit", values2[0], "/" + bits)) == null) throw new ScriptException("null");
                                    if (addrstring2.startsWith("overflow")) {
                                        String[] values3 = addrstring2.split(" ");
                                        output.append(" - " + values2[0] + " => /" + values3[2] + " (" + TFxGUI.formatCount(BigInteger.TWO.pow(Integer.parseInt(values3[1])).toString()) + ")\n");
                                        output.append("    - Too Many Entries\n");
                                        return null;
                                    } else {
                                        String[] values3 = addrstring2.split(",");
                                        localCidr2 = "/" + values3[0].split("\\/")[1];
                                        output.append(" - " + values2[0] + " => " + localCidr2 + " (" + TFxGUI.formatCount(String.valueOf(values3.length)) + ")\n");
                                        for (int i = 0; i < values3.length; i++) {
                                            output.append("    - " + values3[i] + "\n");
                                            results.add(values3[i]);
                                        }
                                        return null;
                                    }
                                } else {
                                    for (int i = 0; i < values2.length; i++) {
                                        output.append(" - " + values2[i] + "\n");
                                        results.add(values2[i]);
                                    }
                                    return null;
                                }
                            }
                        }
                    }
                } else {
                    throw new ScriptException("null");
                }
                // execute aggregate commands
            } else if (this.query.matches("(?i)(?=.{1})a?g?g?r?e?g?a?t?e?(?:\\s+[0-2])?")) {

                int aggregatemode = 0;
                // Mode is the digit after the space; a bare command leaves mode 0.
                if (this.query.matches("\\S+\\s+[0-2]")) aggregatemode = Integer.parseInt(this.query.substring(this.query.indexOf(" ")).trim());

                Pattern cpattern = Pattern.compile("\\S+");
                Matcher cm = cpattern.matcher(this.input);
                // The input area must contain at least one non-space character.
                if (!cm.find()) throw new ScriptException("null");

                StringBuilder buffer = new StringBuilder();
                // Lines are trimmed and joined with commas, so each input line becomes one entry
                // for _aggregate.
                for (String line : this.input.split("\\r?\\n")) {
                    if (buffer.length() > 0) buffer.append(",");
                    buffer.append(line.trim());
                }

                // reduce ranges to cidrs
                String cidrs;
                // _aggregate is always called with argument 2; entries in its comma reply that
                // start with "-" are treated as gaps by appendAggregate.
                if ((cidrs = (String) gui.scriptEngine.invokeFunction("_aggregate", buffer.toString(), 2)) != null) {
                    if (aggregatemode == 0) {
                        label = "aggregate subnets/hosts (no gaps)";
                    } else if (aggregatemode == 1) {
                        label = "aggregate subnets/hosts (show gaps)";
                    } else if (aggregatemode == 2) {
                        label = "aggregate subnets/hosts (fill gaps)";
                    }
                    this.query = "aggregate " + aggregatemode;
                    output.append("> " + label + "\n\n");
                    ArrayList<String> ipv4Addresses = new ArrayList<>();
                    ArrayList<String> ipv6Addresses = new ArrayList<>();
                    // Entries are sorted by family: a colon means IPv6, a dot IPv4, and an entry
                    // with neither is dropped.
                    for (String cidr : cidrs.split(",")) {
                        if (cidr.contains(":")) {
                            ipv6Addresses.add(cidr);
                        } else if (cidr.contains(".")) {
                            ipv4Addresses.add(cidr);
                        }
                    }
                    // output ipv4 first, then ipv6 results
                    this.appendAggregate("IPv4", ipv4Addresses, aggregatemode);
                    // The blank line and the empty results entry separate the two groups only when
                    // both families are present.
                    if (ipv4Addresses.size() > 0 && ipv6Addresses.size() > 0) {
                        this.results.add("");
                        output.append("\n");
                    }
                    this.appendAggregate("IPv6", ipv6Addresses, aggregatemode);
                } else {
                    throw new ScriptException("null");
                }

                // perform dns lookups of networks and addresses
            } else if (this.query.matches("(?i)(?=.{1})n?s?l?o?o?k?u?p?\\s+\\S+.+")) {

                // host is everything after the first space of the query.
                String host = this.query.substring(this.query.indexOf(" ")).trim();
                String qtype = null;

                Pattern pattern = null;

                this.query = "nslookup " + host;

                // A trailing " /regex/" is cut off and compiled as a filter on returned names.
                Matcher m = Pattern.compile("(.+?) +/([^/]+)/$").matcher(host);
                if (m.find()) {
                    host = m.group(1);
                    pattern = Pattern.compile(m.group(2));
                }

                // The first term is split off at whitespace, '+' or '/'; when it is not an address
                // or network and a space follows, it is taken as the query type, so "mx name"
                // gives qtype "mx".
                String[] values = host.split("[\\s+/]", 2);
                if ((values[0].matches("[0-9\\./ ]+") && values[0].contains(".")) || (values[0].matches("[0-9a-f:/]+") && values[0].contains(":"))) {
                } else if (host.indexOf(" ") >= 0) { // check for separated query type
                    qtype = values[0];
                    host = values[1];
                }
                output.append("> " + this.query + "\n\n");
                // Addresses and networks are reverse-looked up; a query type on them is an
                // invalid-syntax error.
                if ((host.matches("[0-9\\./ ]+") && host.contains(".")) || (host.matches("[0-9a-f:/]+") && host.contains(":"))) {
                    if (qtype == null) {
                        String ptrquery = null;
                        // process ip addresses and networks
                        if (host.contains("/") || host.contains(" ")) {
                            // Publishes 0% first so the status line shows progress before the
                            // first lookup returns.
                            publish(new Integer[]{0, 0, 0});
                            // get subnet
                            String network;
                            if ((network = (String) gui.scriptEngine.invokeFunction("_isip", host, true)) != null) {
                                int bits = Integer.parseInt(network.split("\\/")[1]);
                                int netbits = (network.contains(":") ? 128 : 32);
                                int maxhosts = netbits - bits;
                                // More than 16 host bits raises the "dns" error, which caps a scan
                                // at 2^16 = 65536 lookups.
                                if (maxhosts > 16) throw new ScriptException("dns");
                                // Splitting into single-address blocks yields the list of
                                // addresses to look up.
                                String raddrs = (String) gui.scriptEngine.invokeFunction("_ipsplit", network, (network.contains(":") ? "/128" : "/32"));
                                if (raddrs == null) throw new ScriptException("null");
                                if (raddrs.contains("overflow")) throw new ScriptException("overflow");
                                String[] raddrs_array = raddrs.split(",");
                                int namelen = 0;
                                int namecount = 0;
                                StringBuilder buffer = new StringBuilder();
                                // Column width is the first entry's length plus 6; each address is
                                // padded to that width minus 4, then a 3-character marker and a
                                // space follow.
                                int count = raddrs_array[0].length() + 6;
                                buffer.append(String.format("%1$-" + count + "s", "Address") + "Name\n");
                                buffer.append(String.format("%1$-" + count + "s", "-------") + "----\n");
                                int percentage;
                                for (int i = 0; i < raddrs_array.length; i++) {
                                    // Checks for cancellation before each lookup so <ESC> stops a
                                    // long scan between queries.
                                    if (isCancelled()) return null;
                                    String ip = raddrs_array[i].replaceAll("/[0-9]+$", "");
                                    String name = dnsClient.nslookup(ip, 0, null, null);
                                    String postfix = "   ";
                                    // [N] marks the first address and [B] the last IPv4 address,
                                    // but only when the network has more than one host bit.
                                    if (i == 0) {
                                        if (maxhosts > 1) postfix = "[N]";
                                    } else if (i == raddrs_array.length - 1) {
                                        if (maxhosts > 1 && !network.contains(":")) postfix = "[B]";
                                    }
                                    // if we get something back, print it out
                                    if (name != null) {
                                        name = name.replaceAll("\"", "");
                                        if (pattern == null || pattern.matcher(name).find()) {
                                            buffer.append(String.format("%1$-" + (count - 4) + "s", ip) + postfix + " " + name + "\n");
                                            // count names that aren't undefined
                                            if (!name.equals("undefined")) {
                                                namelen += 1;
                                                if (!postfix.contains("[")) namecount += 1;
                                            }
                                        }
                                    } else {
                                        buffer.append(String.format("%1$-" + (count - 4) + "s", ip) + postfix + " query timeout\n");
                                        ++timeouts;
                                    }

                                    // output progress
                                    if ((percentage = (int) (((double) (i + 1) / raddrs_array.length) * 100)) != lastPercent || timeouts != lastTimeouts) {
                                        publish(new Integer[]{percentage, timeouts, i + 1});
                                        lastPercent = percentage;
                                        lastTimeouts = timeouts;
                                    }
                                }
                                if (namelen > 0) {
                                    output.append(buffer);
                                    int hosts = raddrs_array.length;
                                    // The host total drops the network and broadcast addresses for
                                    // IPv4 and the network address for IPv6, so a /24 reports 254
                                    // hosts.
                                    if (maxhosts > 1) hosts -= (network.contains(":") ? 1 : 2);
                                    output.append("-\n");
                                    output.append("Total Hosts: " + hosts + ", Undefined: " + (hosts - namecount) + "\n");
                                } else if (pattern != null) {
                                    output.append("ERROR: No host entries matching regex defined in DNS for this subnet\n");
                                } else {
                                    output.append("ERROR: No host entries defined in DNS for this subnet\n");
                                }
                            } else {
                                throw new ScriptException("null");
                            }
                        } else {
                            // perform routine lookup if no dns query type has been input
                            if (qtype == null) {
                                // A single address is looked up directly; a regex filter on a
                                // single address is rejected as invalid syntax.
                                if (pattern == null) {
                                    ptrquery = dnsClient.nslookup(host, 0, null, null);
                                    output.append("Address:       " + host + "\n");
                                    if (ptrquery != null) {
                                        output.append("Name:          " + ptrquery.replaceAll("[\\[\\]\"]", "") + "\n");
                                    } else {
                                        output.append("Name:          query timeout\n");
                                    }
                                } else {
                                    throw new ScriptException("null");
                                }
                            }
                        }
                    } else {
                        throw new ScriptException("null");
                    }
                } else { // perform routine host and query_type lookups
                    // expand the alternatives in the host term into separate lookups
                    String expanded;
                    // The lowercased host's alternatives are expanded into a comma list, and the
                    // TreeSet removes duplicates and sorts the names.
                    if ((expanded = TemplateRenderer.expandAlternatives(host.toLowerCase(), ',')) == null) throw new ScriptException("null");
                    values = expanded.split(",");
                    TreeSet<String> set = new TreeSet<String>(Arrays.asList(values));
                    boolean previous = true;
                    for (String term : set) {
                        String response = null;
                        // A blank line separates terms after the first.
                        if (!previous) output.append("\n");
                        else previous = false;
                        if (qtype != null) {
                            output.append("Query:         " + term + "\n");
                            output.append("Query Type:    " + qtype.toUpperCase() + "\n");
                        } else {
                            output.append("Name:          " + term + "\n");
                        }
                        ArrayList<String> cname = new ArrayList<>();
                        // Whatever the lookup leaves in cname is printed below as "->" lines with
                        // a trailing dot removed.
                        response = dnsClient.nslookup(term, 0, qtype, cname);
                        String[] values2;
                        if (response == null) {
                            if (qtype == null) {
                                output.append("Address:       query timeout\n");
                            } else {
                                output.append("Answer:        query timeout\n");
                            }
                        } else {
                            // search for records in defined search domains
                            if (response.equals("[\"undefined\"]") && term.indexOf(".") == -1 && qtype == null
                                && gui.searchDomainsCheck.isSelected() && gui.searchDomainsField.getText().length() > 0) {
                                // Search domains are tried only when the plain answer is exactly
                                // ["undefined"], the term has no dot, no query type is given and
                                // the search-domain option is on with a non-empty field.
                                String domains = gui.searchDomainsField.getText();
                                String separator = "";
                                // A comma after the first character selects comma separation;
                                // otherwise domains are separated by whitespace.
                                if (domains.indexOf(",") > 0) {
                                    separator = "\\s*,\\s*";
                                } else {
                                    separator = "\\s+";
                                }
                                for (String domain : domains.split(separator)) {
                                    // Joining with ".." and collapsing dot runs yields a single
                                    // dot whether or not the domain starts with one, so "host"
                                    // with ".lan" becomes "host.lan".
                                    domain = (term + ".." + domain).replaceAll("[\\.]+", ".");
                                    cname = new ArrayList<>();
                                    response = dnsClient.nslookup(domain, 0, null, cname);
                                    if (response != null && !response.equals("[\"undefined\"]")) {
                                        // Replaces this term's Name line, which is the last thing
                                        // appended for it, with the name that resolved.
                                        output.delete(output.lastIndexOf("Name:"), output.length());
                                        output.append("Name:          " + domain + "\n");
                                        break;
                                    }
                                }
                            }
                            if (response != null) {
                                // print out cname values
                                for (String c : cname) {
                                    output.append("               -> " + c.replaceAll("\\.$", "") + "\n");
                                }
                                // Removes brackets and quotes from the answer and splits on ", ";
                                // the first value goes on the labelled line and the rest are
                                // indented under it.
                                values2 = response.replaceAll("[\\[\\]\"]", "").split(", ");
                                if (values2.length == 1) {
                                    if (qtype == null) {
                                        output.append("Address:       " + values2[0] + "\n");
                                    } else {
                                        output.append("Answer:        " + values2[0] + "\n");
                                    }
                                } else {
                                    if (qtype == null) {
                                        output.append("Addresses:     " + values2[0] + "\n");
                                    } else {
                                        output.append("Answer:        " + values2[0] + "\n");
                                    }
                                    for (int j = 1; j < values2.length; j++) {
                                        output.append("               " + values2[j] + "\n");
                                    }
                                }
                            } else {
                                // Reached only when a search-domain lookup returned null and
                                // replaced the original answer.
                                output.append("Answer:        query timeout\n");
                            }
                        }
                    }
                }

                // create combinations of subnet splits
            } else if (Pattern.compile("[0-9]\\s*x\\s*(?:[0-9]|/)", Pattern.CASE_INSENSITIVE).matcher(this.query).find()) {
                // Spaces around each "x" are removed, so values[0] is the chain and an optional
                // values[1] is the base address.
                String[] values = this.query.replaceAll("\\s*x\\s*", "x").split(" ");

                String base = values[0];
                String[] splits = base.split("x");
                // IPv6 is assumed only when a base address containing a colon is given.
                boolean ipv6 = (values.length == 2 && values[1].contains(":"));

                boolean multiply = false;
                output.append("> " + this.query + "\n\n");

                // A last term without a slash is a host count: IPv6 uses /64, IPv4 maps 1 to /32,
                // 2 to /31, and otherwise takes ceil(log2(n + 2)) host bits, so 50 gives log2(52)
                // = 5.7, rounded up to 6, which is /26.
                if (!splits[splits.length - 1].startsWith("/")) {
                    multiply = true;
                    if (ipv6) {
                        splits[splits.length - 1] = "/64";
                    } else {
                        if (splits[splits.length - 1].equals("1")) {
                            splits[splits.length - 1] = "/32";
                        } else if (splits[splits.length - 1].equals("2")) {
                            splits[splits.length - 1] = "/31";
                        } else { // calculate bits required for 2 hosts plus number of entries
                            try {
                                int bits = (int) (Math.ceil(Math.log(Integer.parseInt(splits[splits.length - 1]) + 2) / Math.log(2)));
                                splits[splits.length - 1] = "/" + (32 - bits);
                            } catch (Exception e) {
                                throw new ScriptException("null");
                            }
                        }
                    }
                    // "1 x count" needs no splitting; the host count is 2^(32 - bits) minus 2
                    // below /31, so /26 reports 64 - 2 = 62 Hosts.
                    if (splits.length == 2 && splits[0].equals("1")) {
                        int bits = Integer.parseInt(splits[1].substring(1));
                        if (bits != 64) {
                            String raddrs = TFxGUI.formatCount(Integer.toString((1 << (32 - bits)) - (bits < 31 ? 2 : 0)));
                            output.append("1 x " + splits[1] + " (" + raddrs + " Host" + (bits != 32 ? "s" : "") + ")\n");
                        } else {
                            output.append("1 x " + splits[1] + "\n");
                        }
                        return null;
                    }
                }

                // The chain is resolved from the right, starting with "::" and the last prefix.
                String cidr = "::" + splits[splits.length - 1];

                for (int i = splits.length - 2; i >= 0; i--) {
                    String addrstring;
                    // Each _ipsplit call with "x" plus a multiplier returns a CIDR whose prefix
                    // becomes that chain element and feeds the next step to the left.
                    if ((addrstring = (String) gui.scriptEngine.invokeFunction("_ipsplit", cidr, "x" + splits[i])) == null) throw new ScriptException("null");
                    splits[i] = "/" + addrstring.split("/")[1];
                    cidr = addrstring;
                }

                StringBuilder buffer = new StringBuilder(splits[0]);
                int bits;
                for (int i = 0; i < splits.length - 1; i++) {
                    bits = Integer.parseInt(splits[i].substring(1));
                    int newbits = Integer.parseInt(splits[i + 1].substring(1));
                    // Each step shows the block count 2^(newbits - bits), so /24 to /26 prints "4
                    // x /26".
                    int multiplier = 1 << (newbits - bits);
                    buffer.append(" => " + multiplier + " x " + splits[i + 1]);
                }

                if (multiply == true) {
                    bits = Integer.parseInt(splits[splits.length - 1].substring(1));
                    if (bits == 64) {
                        output.append(buffer.toString() + "\n");
                    } else {
                        String raddrs = TFxGUI.formatCount(Integer.toString((1 << (32 - bits)) - (bits < 31 ? 2 : 0)));
                        output.append(buffer.toString() + " (" + raddrs + " Host" + (bits != 32 ? "s" : "") + ")\n");
                    }
                } else {
                    output.append(buffer.toString() + "\n");
                }

                // output address ranges
                if (values.length == 2) {
                    String startipstring;
                    // With a base address, the start is the network of that address at the first
                    // prefix; every combination of nested blocks is then listed.
                    if ((startipstring = (String) gui.scriptEngine.invokeFunction("network", values[1] + splits[0], true)) == null) throw new ScriptException("null");
                    output.append("-\n");
                    try {
                        ArrayList<String> arrayList = new ArrayList<String>();
                        arrayList.add(startipstring);
                        appendCombinations(arrayList.get(0), 0, splits, arrayList);
                    } catch (Exception e) {
                        // Any failure while listing combinations is printed to the error stream
                        // and then reported as invalid syntax.
                        e.printStackTrace();
                        throw new ScriptException("null");
                    }
                }
            } else throw new ScriptException("null");
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    /**
     * Writes one family's supernet and its entries, and in modes 1 and 2 also marks or fills the
     * space between the supernet's edges and the entries and the gaps between entries.
     */
    private void appendAggregate(String family, ArrayList<String> cidrs, int aggregatemode) throws NoSuchMethodException, ScriptException {
        if (cidrs.size() > 0) {
            String supernet = "";
            // The supernet spans the first and last entries; a single entry is its own supernet.
            if (cidrs.size() > 1) supernet = (String) gui.scriptEngine.invokeFunction("supernet", cidrs.get(0), cidrs.get(cidrs.size() - 1));
            else supernet = cidrs.get(0);
            output.append(family + " Supernet: " + supernet + "\n");
            if (aggregatemode > 0) {
                // A leading "~" on the supernet is removed before its address is compared and used
                // in range calls.
                if (supernet.startsWith("~")) supernet = supernet.substring(1);
                String subnet = supernet.split("/")[0];
                String aggnet = cidrs.get(0).split("/")[0];
                // When the supernet starts before the first entry, mode 1 prints "..." and mode 2
                // lists CIDRs from the supernet start to the address just before the entry.
                if (!subnet.equals(aggnet)) {
                    if (aggregatemode == 1) {
                        output.append(" ...\n");
                    } else {
                        String cidr = (String) gui.scriptEngine.invokeFunction("ip", aggnet, -1);
                        String addrline = null;
                        if ((addrline = (String) gui.scriptEngine.invokeFunction("_range2cidr", subnet + "-" + cidr)) == null) throw new ScriptException("null");
                        for (String cidr2 : addrline.split(",")) {
                            output.append(" - " + cidr2 + "\n");
                        }
                    }
                }
            }
            boolean skip = false;
            // Gap entries start with "-": mode 0 drops them, mode 1 collapses each run into one
            // "...", mode 2 prints them; only non-gap entries go to results.
            for (String cidr : cidrs) {
                if (cidr.startsWith("-")) {
                    if (aggregatemode == 1) {
                        if (!skip) {
                            output.append(" ...\n");
                            skip = true;
                        }
                        continue;
                    } else if (aggregatemode == 2) {
                        output.append(" " + cidr + "\n");
                    }
                    continue;
                }
                results.add(cidr);
                output.append(" " + cidr + "\n");
                skip = false;
            }
            if (aggregatemode > 0) {
                // Compares the supernet's last address with the final entry's last address; when
                // they differ, the trailing space is marked or filled the same way as the leading
                // space.
                String cidr = (String) gui.scriptEngine.invokeFunction("iplast", supernet, true);
                String cidr2 = (String) gui.scriptEngine.invokeFunction("iplast", cidrs.get(cidrs.size() - 1), true);
                if (!cidr.equals(cidr2)) {
                    if (aggregatemode == 1) {
                        output.append(" ...\n");
                    } else {
                        String cidr3 = (String) gui.scriptEngine.invokeFunction("ip", cidr2, 1);
                        String addrline = null;
                        if ((addrline = (String) gui.scriptEngine.invokeFunction("_range2cidr", cidr3 + "-" + cidr)) == null) throw new ScriptException("null");
                        for (String cidr4 : addrline.split(",")) {
                            output.append(" - " + cidr4 + "\n");
                        }
                    }
                }
            }
        }
    }

    /**
     * Recurses once per chain level: each call splits network into splits[index + 1] blocks, and
     * values carries the parent networks down the path. At the last level each leaf prints as a
     * comma-joined path, so [/24, /25, /26] prints four lines.
     */
    private void appendCombinations(String network, int index, String[] splits, ArrayList<String> values) throws NoSuchMethodException, ScriptException {
        String addrstring;
        if ((addrstring = (String) gui.scriptEngine.invokeFunction("_ipsplit", network, splits[index + 1])) == null) throw new ScriptException("null");
        for (String addr : addrstring.split(",")) {
            if (index < splits.length - 2) {
                ArrayList<String> recurseArray = new ArrayList<String>(values);
                recurseArray.add(addr);
                appendCombinations(addr, index + 1, splits, recurseArray);
            } else {
                StringBuilder output2 = new StringBuilder();
                for (String str : values) {
                    output2.append(str + ", ");
                }
                output.append(output2.toString() + addr + "\n");
            }
        }
    }

    /**
     * Runs on the event thread with published chunks; each one replaces everything from the last
     * "Resolving" status text to the end with the current progress.
     */
    @Override
    protected final void process(List<Integer[]> chunks) {
        synchronized (gui.outputArea) {
            if (!isCancelled()) {
                for (Integer[] progress : chunks) {
                    String outputText = gui.outputArea.getText();
                    int statusStart = outputText.lastIndexOf("Resolving (<ESC> to cancel)...");
                    // The timeout part, showing timeouts over addresses processed, appears only
                    // once a timeout has occurred.
                    if (progress[1] != 0) {
                        gui.outputArea.replaceRange("Resolving (<ESC> to cancel)... " + progress[0] + "% (Query timeouts: " + progress[1] + "/" + progress[2] + ")\n", statusStart, outputText.length());
                    } else {
                        gui.outputArea.replaceRange("Resolving (<ESC> to cancel)... " + progress[0] + "%\n", statusStart, outputText.length());
                    }
                }
            }
        }
    }

    /**
     * Runs on the event thread after the background work or after cancellation.
     */
    @Override
    protected final void done() {
        // reenable and reset everything
        gui.queryCombo.setEnabled(true);
        // Editable fields are re-enabled only when their option boxes are checked.
        if (gui.useServerCheck.isSelected()) gui.serverField.setEnabled(true);
        if (gui.searchDomainsCheck.isSelected()) gui.searchDomainsField.setEnabled(true);
        gui.useServerCheck.setEnabled(true);
        gui.searchDomainsCheck.setEnabled(true);
        gui.outputArea.setEnabled(true);
        gui.contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        ((JLabel) gui.mainTabs.getTabComponentAt(gui.calcTabIndex - 1)).setText("<html><body><b>IP Calc</b></body></html>");
        // append final output stuff
        synchronized (gui.outputArea) {
            String outputText = gui.outputArea.getText();
            // Removes the status line, which may be either the Resolving or the Calculating text;
            // statusStart then marks where this query's report begins, so it also anchors the
            // highlights.
            int statusStart = outputText.lastIndexOf("Resolving (<ESC> to cancel)...");
            if (statusStart == -1) statusStart = outputText.lastIndexOf("Calculating (<ESC> to cancel)...");
            gui.outputArea.replaceRange("", statusStart, outputText.length());
            if (error == null) {
                // create output lines
                if (!isCancelled()) {
                    // evaluate output lines
                    if (outputLines.size() == 0) {
                        // Skips the "> query" echo and the blank line that follows it.
                        int lineNum = 0; // skip the first two lines
                        Scanner scanner = new Scanner(output.toString());
                        while (scanner.hasNextLine()) {
                            if (++lineNum < 3) scanner.nextLine();
                            else outputLines.add(scanner.nextLine());
                        }
                    }
                    // The shared GUI collections grow with each successful query; nothing here
                    // clears them.
                    gui.resultSet.addAll(results);
                    gui.allRanges.addAll(ranges);
                    gui.allOutputLines.addAll(outputLines);
                    // Removes earlier copies of the query so it is stored at the top of the
                    // history.
                    for (int i = 0; i < gui.queryCombo.getItemCount(); i++) {
                        if (gui.queryCombo.getItemAt(i).equals(query)) {
                            gui.queryCombo.removeItemAt(i);
                        }
                    } // query should be last stored query
                    gui.queryCombo.insertItemAt(query, 0);
                    gui.queryCombo.getEditor().setItem("");
                    gui.outputArea.append(output.toString() + "\n");
                    try {
                        if (label != null) {
                            // The offset 2 skips the "> " prefix of the echo line, and the
                            // highlight spans the label or the query text.
                            highlighter.addHighlight(statusStart + 2, statusStart + label.length() + 2, gui.highlightPainter);
                        } else {
                            highlighter.addHighlight(statusStart + 2, statusStart + query.length() + 2, gui.highlightPainter);
                        }
                        if (networkLength > 0) {
                            // 16 is the length of "\nNetwork:" plus its 7 padding spaces, which
                            // puts the highlight start on the network address.
                            int netIndex = gui.outputArea.getText().lastIndexOf("\nNetwork:");
                            highlighter.addHighlight(16 + netIndex, 16 + netIndex + networkLength, gui.networkPainter);
                        }
                    } catch (BadLocationException e) {
                        e.printStackTrace();
                    }
                    gui.queryCombo.requestFocusInWindow();
                } else {
                    gui.outputArea.append("ERROR: Cancelled - '" + query + "'\n\n");
                    gui.queryCombo.requestFocusInWindow();
                    gui.queryCombo.getEditor().selectAll();
                }
            } else {
                // Maps the exception message to a user message; the "null" message means a branch
                // rejected the syntax.
                if ("overflow".equals(error.getMessage())) {
                    gui.outputArea.append("ERROR: Number overflow (16 bit limit) - '" + query + "'\n\n");
                } else if ("dns".equals(error.getMessage())) {
                    gui.outputArea.append("ERROR: Lookup overflow (16 bit limit) on dns lookups - '" + query + "'\n\n");
                } else if ("null".equals(error.getMessage())) {
                    gui.outputArea.append("ERROR: Invalid syntax - '" + query + "' - type 'help or usage' for help\n\n");
                } else {
                    gui.outputArea.append("ERROR: Unknown error - '" + query + "'\n\n");
                    error.printStackTrace();
                }
                gui.queryCombo.requestFocusInWindow();
                gui.queryCombo.getEditor().selectAll();
            }
        }
    }

    /**
     * Runs in the background; all errors are captured inside runQuery, so this method returns
     * normally.
     */
    @Override
    protected final Void doInBackground() {
        // the actual query executor
        return runQuery();
    }

}
