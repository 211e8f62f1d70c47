package org.obmelio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;

/**
 * Performs nslookup-like queries of DNS records, automatically building the
 * reverse host names of IP addresses where possible.
 */
public final class DnsLookup {

    private InitialDirContext context;

    private TemplateRenderer renderer;

    /**
     * @param renderer
     * @param servers DNS servers to query, separated by commas or whitespace;
     * null to use the default servers
     * @throws javax.naming.NamingException
     */
    public DnsLookup(TemplateRenderer renderer, String servers) throws NamingException {
        this.renderer = renderer;

        // Uses the JDK's DNS provider for JNDI, with a 1250 ms first timeout and one retry per
        // query.
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put("com.sun.jndi.dns.timeout.initial", "1250");
        env.put("com.sun.jndi.dns.timeout.retries", "1");

        // If a servers parameter was specified, then attempt to tokenize it,
        // either on commas or space, and build up a URL.
        if (servers != null) {
            StringBuilder builder = new StringBuilder();

            String[] tokens = servers.split(servers.indexOf(",") > 0 ? "\\s*,\\s*" : "\\s+");

            for (String token : tokens) {
                builder.append("dns://" + token + " ");
            }

            env.put(Context.PROVIDER_URL, builder.toString().trim());
        }

        this.context = new InitialDirContext(env);
    }

    /**
     * Reveals the current DNS server list that is currently used for the
     * lookups.
     *
     * @return The current DNS server being used for lookups
     */
    public final String getServer() {
        if (this.context != null) {
            try {
                return ((String) context.getEnvironment().get(Context.PROVIDER_URL)).replaceAll("dns://", "");
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Converts an IP address in human readable notation to a host name.
     *
     * @param ipAddress IP address in normal human readable format
     * @return Reverse host name
     */
    private static String toReverseName(String ipAddress) {
        // Returns null for anything that is neither four dot-separated parts nor an IPv6 address
        // expanding to exactly 32 hex digits. The parts are not checked for being numbers.
        ipAddress = ipAddress.trim();

        // A leading or trailing "::" gets a 0 so that split yields a token there, because split
        // drops trailing empty strings. Only the empty token in the middle is expanded below.
        if (ipAddress.contains(":")) {
            if (ipAddress.startsWith("::")) {
                ipAddress = "0" + ipAddress;
            } else if (ipAddress.endsWith("::")) {
                ipAddress = ipAddress + "0";
            }

            String[] tokens = ipAddress.split(":");

            if (tokens.length <= 8) {
                StringBuilder builder = new StringBuilder();

                for (int i = tokens.length - 1; i >= 0; i--) {
                    if (tokens[i].length() == 0) {
                        // The one empty token stands for the missing groups, at 4 zeros each. For
                        // "2001:db8::1" the tokens are 2001, db8, empty and 1, so there are 8 - 3
                        // = 5 missing groups. That gives 20 zeros, making 32 digits with the 12
                        // real ones.
                        for (int j = 0; j < (8 - (tokens.length - 1)) << 2; j++) {
                            builder.append("0");
                        }
                    } else {
                        if (tokens[i].length() < 4) {
                            String padding = "0000" + tokens[i];
                            tokens[i] = padding.substring(padding.length() - 4);
                        }

                        // Each group is padded to 4 digits and written backwards, because the
                        // whole address is reversed digit by digit.
                        for (int j = 3; j >= 0; j--) {
                            builder.append(tokens[i].charAt(j));
                        }
                    }
                }

                if (builder.length() == 32) {
                    // Add a dot every 1 character
                    String hostName = builder.toString().replaceAll(".(?=.)", "$0.");
                    hostName += ".ip6.arpa.";
                    return hostName;
                }
            }
        } else {
            String[] tokens = ipAddress.split("\\.");

            if (tokens.length == 4) {
                // Example: "a.b.c.d" becomes "d.c.b.a.in-addr.arpa.".
                return tokens[3] + "." + tokens[2] + "." + tokens[1] + "." + tokens[0] + ".in-addr.arpa.";
            }
        }

        return null;
    }

    /**
     * Looks up the attributes of the specified DNS host name.
     *
     * @param hostName Normal host name
     * @param recordType The DNS record type to query
     * @return Attributes for the specified host name
     */
    private Attributes lookupAttributes(String hostName, String recordType) throws NamingException {
        return this.context.getAttributes(hostName, new String[]{recordType});
    }

    /**
     * Queries the configured DNS servers for names, IP addresses, domain names,
     * or other resource records. Use this function when you need to
     * programmatically look up server names.
     *
     * @param request Host name or IP address to lookup. Without a record type,
     * IP addresses are looked up by their reverse names, and host names are
     * followed through their CNAME records before their addresses are looked
     * up; with a record type the request is used as it is
     * @param ipFamily 0 for both address families, 1 for A records only, 2
     * for AAAA records only
     * @param recordType The DNS record type, this can be * for ANY, or any
     * other value mapped to the record type (e.g., A, AAAA, CNAME, etc), or
     * null for an address or reverse lookup
     * @param cnameResolutionList Receives the names found while following
     * CNAME records, may be null
     * @return Response from the specified DNS query
     */
    public final String nslookup(String request, int ipFamily, String recordType, ArrayList cnameResolutionList) {
        // request must not be null, and it is trimmed before use. Results are quoted strings, and
        // lists are formatted by Arrays.toString, as in ["x", "y"]. null means a failure other
        // than the ones mapped to messages.
        if (this.context != null) {
            request = request.trim();

            if (recordType != null) {
                ArrayList resultList = new ArrayList();

                try {
                    // "*" and "255" both select ANY. In that mode each value is prefixed by its
                    // record type padded to 6 characters.
                    if (recordType.equals("*") || recordType.equals("255")) {
                        String[] types = new String[]{"A", "NS", "CNAME", "SOA", "MX", "TXT", "HINFO", "AAAA", "NAPTR", "SRV"};

                        for (int i = 0; i < types.length; i++) {
                            lookupAttributes(request, types[i]);
                        }
                    }

                    NamingEnumeration attributeEnum = lookupAttributes(request, recordType).getAll();

                    while (attributeEnum.hasMore()) {
                        Attribute attribute = (Attribute) attributeEnum.next();

                        for (int j = 0; j < attribute.size(); j++) {
                            Object value;

                            // Non-string values are kept as NOT SUPPORTED rather than dropped, so
                            // every record value yields one entry.
                            if ((value = attribute.get(j)) instanceof String) {
                                if (recordType.equals("*") || recordType.equals("255")) {
                                    resultList.add("\"" + String.format("%-6s", attribute.getID()) + value + "\"");
                                } else {
                                    resultList.add("\"" + value + "\"");
                                }
                            } else {
                                if (recordType.equals("*") || recordType.equals("255")) {
                                    resultList.add("\"" + String.format("%-6s", attribute.getID()) + "NOT SUPPORTED\"");
                                } else {
                                    resultList.add("\"NOT SUPPORTED\"");
                                }
                            }
                        }
                    }

                    attributeEnum.close();
                } catch (InvalidAttributeIdentifierException e) {
                    resultList.add("\"unknown resource record type\"");
                } catch (InvalidNameException e) {
                    resultList.add("\"malformed request\"");
                } catch (NameNotFoundException e) {
                    // Ignore if host name does not exist, undefined will be returned.
                } catch (Exception e) {
                    return null;
                }

                if (resultList.size() == 0) {
                    resultList.add("\"undefined\"");
                }

                return Arrays.toString(resultList.toArray());
            } else if (request.matches("(?:((?:\\d+\\.){3}\\d+)|([0-9a-f]*:[0-9a-f:]*))(?:\\s*,\\s*(?:((?:\\d+\\.){3}\\d+)|([0-9a-f]*:[0-9a-f:]*)))*")) {
                String[] requestList = request.split("\\s*,\\s*");

                ArrayList resultList = new ArrayList();

                for (String resource : requestList) {
                    if ((resource = toReverseName(resource)) != null) {
                        Attribute attribute;

                        try {
                            if ((attribute = lookupAttributes(resource, "PTR").get("PTR")) != null) {
                                StringBuilder buffer = new StringBuilder();

                                for (int i = 0; i < attribute.size(); i++) {
                                    buffer.append(((String) attribute.get(i)).replaceAll("\\.$", "") + "; ");
                                }

                                // Several PTR names for one address are joined with "; " without
                                // trailing dots, and substring drops the final separator.
                                resultList.add("\"" + buffer.toString().substring(0, buffer.length() - 2) + "\"");
                            }
                        } catch (NameNotFoundException e) {
                            resultList.add("\"undefined\"");
                        } catch (Exception e) {
                            return null;
                        }
                    } else {
                        // One address that cannot be reversed makes the whole request return null.
                        return null;
                    }
                }

                // A single address returns its bare quoted string rather than a one-element list.
                if (resultList.size() == 1) {
                    return (String) resultList.get(0);
                }

                return Arrays.toString(resultList.toArray());
            } else {
                Attribute attribute;

                ArrayList resultList = new ArrayList();

                try {
                    // Follows the CNAME chain until a name has no CNAME or comes round again,
                    // recording each target in order. The address lookups below use the last name
                    // reached.
                    HashSet<String> visited = new HashSet<>();
                    while (visited.add(request.toLowerCase()) && (attribute = lookupAttributes(request, "CNAME").get("CNAME")) != null) {
                        request = (String) attribute.get(0);

                        if (cnameResolutionList != null) {
                            cnameResolutionList.add(request);
                        }
                    }
                } catch (NameNotFoundException e) {
                    // Ignore if the CNAME does not exist.
                } catch (InvalidNameException e) {
                    resultList.add("\"malformed request\"");
                    return Arrays.toString(resultList.toArray());
                } catch (Exception e) {
                    return null;
                }

                try {
                    // AAAA records are collected before A records, so IPv6 addresses come first
                    // when ipFamily is 0.
                    if (ipFamily == 0 || ipFamily == 2) {
                        if ((attribute = lookupAttributes(request, "AAAA").get("AAAA")) != null) {
                            for (int i = 0; i < attribute.size(); i++) {
                                resultList.add("\"" + attribute.get(i) + "\"");
                            }
                        }
                    }
                } catch (NameNotFoundException e) {
                    // Ignore if the AAAA does not exist.
                } catch (InvalidNameException e) {
                    resultList.add("\"malformed request\"");
                    return Arrays.toString(resultList.toArray());
                } catch (Exception e) {
                    return null;
                }

                try {
                    if (ipFamily == 0 || ipFamily == 1) {
                        if ((attribute = lookupAttributes(request, "A").get("A")) != null) {
                            for (int i = 0; i < attribute.size(); i++) {
                                resultList.add("\"" + attribute.get(i) + "\"");
                            }
                        }
                    }
                } catch (NameNotFoundException e) {
                    // Ignore if the A record does not exist.
                } catch (InvalidNameException e) {
                    resultList.add("\"malformed request\"");
                    return Arrays.toString(resultList.toArray());
                } catch (Exception e) {
                    return null;
                }

                if (resultList.size() == 0) {
                    resultList.add("\"undefined\"");
                }

                return Arrays.toString(resultList.toArray());
            }
        }

        return null;
    }
}
