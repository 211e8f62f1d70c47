/*
 * ObmeLio.js - the functions that templates and the IP Calc tab call (ECMAScript 5 for Nashorn).
 * TemplateRenderer.jsPrelude, which defines obmelio and _isip_cache, is evaluated before it.
 *
 * The IP functions take "addr", "addr/bits" or "addr/netmask" for IPv4 and IPv6 addresses and
 * give null for anything invalid.
 */

var _BigInteger = Java.type("java.math.BigInteger");
var _Thread = Java.type("java.lang.Thread");

/* True on the first row, or when one of the named columns ("A||B") differs from the row before. */
obmelio.first = function (names) {
	return obmelio.row <= 1 || _rowDiffers(names, obmelio.row - 1);
};

/* True on the last row, or when one of the named columns differs from the row after. */
obmelio.last = function (names) {
	return obmelio.row >= obmelio.rows || _rowDiffers(names, obmelio.row + 1);
};

function _rowDiffers(names, other) {
	var header = obmelio.data[0], list = String(names).split("||");
	for (var i = 0; i < list.length; i++) {
		for (var column = 0; list[i] !== "" && column < header.length; column++) {
			if (String(header[column]) === list[i] && String(obmelio.data[obmelio.row][column]) !== String(obmelio.data[other][column])) return true;
		}
	}
	return false;
}

/* Put into script loops by TemplateRenderer.evalBlock, so that Cancel ends a loop that doesn't. */
function _yield() {
	if (_Thread.currentThread().isInterrupted()) throw "[CANCEL:Cancelled]";
}

/* The regular expression is replaced in every row's output once the row is rendered. */
function add_output_mutation(regex, replacement) {
	obmelio.mutations.put(regex, replacement);
}

/* ---- IP addresses: {v6, width, value (BigInteger), bits} */

function _ipParse(text) {
	if (text === null || text === undefined) return null;
	var match = /^\s*([^\s\/]+)\s*(?:(?:\/|\s)\s*(\S+))?\s*$/.exec(String(text));
	if (match === null) return null;
	var v6 = match[1].indexOf(":") >= 0, width = v6 ? 128 : 32, bits = width;
	var value = v6 ? _ip6Value(match[1]) : _ip4Value(match[1]);
	if (value === null) return null;
	if (match[2] !== undefined) {
		if (/^\d+$/.test(match[2])) {
			bits = parseInt(match[2], 10);
		} else {
			var mask = v6 ? null : _ip4Value(match[2]);
			bits = mask === null ? -1 : _maskBits(mask, width);
		}
		if (bits < 0 || bits > width) return null;
	}
	return {v6: v6, width: width, value: value, bits: bits};
}

function _ip4Value(text) {
	var match = /^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$/.exec(text), value = _BigInteger.ZERO;
	if (match === null) return null;
	for (var i = 1; i <= 4; i++) {
		if (parseInt(match[i], 10) > 255) return null;
		value = value.shiftLeft(8).add(_BigInteger.valueOf(parseInt(match[i], 10)));
	}
	return value;
}

function _ip6Value(text) {
	var tail = null, match = /^(.*:)(\d+\.\d+\.\d+\.\d+)$/.exec(text.toLowerCase());
	if (match !== null) {
		// An IPv4 address in the last 32 bits.
		if ((tail = _ip4Value(match[2])) === null) return null;
		text = match[1] + "0:0";
	}
	var halves = text.toLowerCase().split("::");
	if (halves.length > 2) return null;
	var groups = halves[0] === "" ? [] : halves[0].split(":");
	if (halves.length === 2) {
		var rest = halves[1] === "" ? [] : halves[1].split(":");
		if (groups.length + rest.length > 7) return null;
		while (groups.length + rest.length < 8) groups.push("0");
		groups = groups.concat(rest);
	}
	if (groups.length !== 8) return null;
	var value = _BigInteger.ZERO;
	for (var i = 0; i < 8; i++) {
		if (!/^[0-9a-f]{1,4}$/.test(groups[i])) return null;
		value = value.shiftLeft(16).add(_BigInteger.valueOf(parseInt(groups[i], 16)));
	}
	return tail === null ? value : value.add(tail);
}

/* The prefix length of a netmask, or -1 when its ones aren't contiguous. */
function _maskBits(mask, width) {
	var host = _hostMask(width, 0).xor(mask);
	return host.add(_BigInteger.ONE).and(host).signum() === 0 ? width - host.bitLength() : -1;
}

function _hostMask(width, bits) {
	return _BigInteger.ONE.shiftLeft(width - bits).subtract(_BigInteger.ONE);
}

function _first(ip) {
	return ip.value.andNot(_hostMask(ip.width, ip.bits));
}

function _last(ip) {
	return ip.value.or(_hostMask(ip.width, ip.bits));
}

/* IPv4 dotted, IPv6 compressed (RFC 5952) or, when expanded, eight groups of four digits. */
function _ipText(value, v6, expanded) {
	var parts = [], shift, i, j;
	if (!v6) {
		for (shift = 24; shift >= 0; shift -= 8) parts.push(value.shiftRight(shift).intValue() & 255);
		return parts.join(".");
	}
	for (shift = 112; shift >= 0; shift -= 16) parts.push(value.shiftRight(shift).intValue() & 65535);
	if (expanded) return parts.map(function (part) { return ("000" + part.toString(16)).slice(-4); }).join(":");
	// The longest run of two or more zero groups, the first of equal runs, becomes "::".
	var best = -1, bestLength = 1;
	for (i = 0; i < 8; i = j + 1) {
		for (j = i; j < 8 && parts[j] === 0; j++);
		if (j - i > bestLength) {
			best = i;
			bestLength = j - i;
		}
	}
	var hex = parts.map(function (part) { return part.toString(16); });
	return best < 0 ? hex.join(":") : hex.slice(0, best).join(":") + "::" + hex.slice(best + bestLength).join(":");
}

/* The fewest CIDRs covering start..end, ascending, each with the prefix put in front. */
function _cidrs(start, end, width, v6, prefix) {
	var list = [];
	while (start.compareTo(end) <= 0) {
		var hostBits = Math.min(end.subtract(start).add(_BigInteger.ONE).bitLength() - 1, start.signum() === 0 ? width : start.getLowestSetBit());
		list.push(prefix + _ipText(start, v6) + "/" + (width - hostBits));
		start = start.add(_BigInteger.ONE.shiftLeft(hostBits));
	}
	return list;
}

/* The address itself, normalised, with "/bits" when withBits ("/32" or "/128" when none given). */
function _isip(text, withBits) {
	var key = text + "|" + withBits;
	if (!_isip_cache.hasOwnProperty(key)) {
		var ip = _ipParse(text);
		_isip_cache[key] = ip === null ? null : _ipText(ip.value, ip.v6) + (withBits ? "/" + ip.bits : "");
	}
	return _isip_cache[key];
}

var _ip4Types = [["0.0.0.0/8", "This Network"], ["10.0.0.0/8", "Private"], ["172.16.0.0/12", "Private"],
	["192.168.0.0/16", "Private"], ["100.64.0.0/10", "Shared"], ["127.0.0.0/8", "Loopback"],
	["169.254.0.0/16", "Link-Local"], ["192.0.2.0/24", "Documentation"], ["198.51.100.0/24", "Documentation"],
	["203.0.113.0/24", "Documentation"], ["198.18.0.0/15", "Benchmarking"], ["224.0.0.0/4", "Multicast"],
	["255.255.255.255/32", "Broadcast"], ["240.0.0.0/4", "Reserved"]];
var _ip6Types = [["::/128", "Unspecified"], ["::1/128", "Loopback"], ["::ffff:0:0/96", "IPv4-Mapped"],
	["2001:db8::/32", "Documentation"], ["fc00::/7", "Unique Local"], ["fe80::/10", "Link-Local"],
	["ff00::/8", "Multicast"], ["2000::/3", "Global Unicast"]];

/* The IANA special-purpose name of the address. */
function _iptype(x) {
	var ip = _ipParse(x);
	if (ip === null) return null;
	var types = ip.v6 ? _ip6Types : _ip4Types;
	for (var i = 0; i < types.length; i++) {
		var range = _ipParse(types[i][0]);
		if (_first({value: ip.value, width: ip.width, bits: range.bits}).equals(range.value)) return types[i][1];
	}
	return ip.v6 ? "Reserved" : "Public";
}

/* The netmask, or with wildcard 1 its inverse. */
function smask(x, wildcard) {
	var ip = _ipParse(x);
	if (ip === null) return null;
	var host = _hostMask(ip.width, ip.bits);
	return _ipText(wildcard == 1 ? host : _hostMask(ip.width, 0).xor(host), ip.v6);
}

/* The address plus offset, without bits; format 2 gives IPv6 fully expanded. */
function ip(x, offset, format) {
	var addr = _ipParse(x);
	if (addr === null) return null;
	var value = addr.value.add(_BigInteger.valueOf(Number(offset || 0)));
	if (value.signum() < 0 || value.compareTo(_hostMask(addr.width, 0)) > 0) return null;
	return _ipText(value, addr.v6, format == 2);
}

function network(x, withBits) {
	var ip = _ipParse(x);
	return ip === null ? null : _ipText(_first(ip), ip.v6) + (withBits ? "/" + ip.bits : "");
}

/* The last address of the network. */
function broadcast(x) {
	var ip = _ipParse(x);
	return ip === null ? null : _ipText(_last(ip), ip.v6);
}

/* The network + 1 for IPv4 up to /30, else the network. */
function ipfirst(x) {
	var ip = _ipParse(x);
	if (ip === null) return null;
	return _ipText(_first(ip).add(!ip.v6 && ip.bits <= 30 ? _BigInteger.ONE : _BigInteger.ZERO), ip.v6);
}

/* The broadcast - 1 for IPv4 up to /30 unless all, else the last address. */
function iplast(x, all) {
	var ip = _ipParse(x);
	if (ip === null) return null;
	return _ipText(_last(ip).subtract(!ip.v6 && ip.bits <= 30 && !all ? _BigInteger.ONE : _BigInteger.ZERO), ip.v6);
}

/* "a - b": the fewest CIDRs covering exactly a..b, comma-separated. */
function _range2cidr(text) {
	var ends = String(text).split(/\s*-\s*/);
	if (ends.length !== 2) return null;
	var a = _ipParse(ends[0]), b = _ipParse(ends[1]);
	if (a === null || b === null || a.v6 !== b.v6 || a.value.compareTo(b.value) > 0) return null;
	return _cidrs(a.value, b.value, a.width, a.v6, "").join(",");
}

/*
 * "/p" or "p": every /p in x's network, comma-separated, "overflow <p-bits> <p>" for more than
 * 2^16 of them, or the one /p holding x's network when p is shorter than its bits.
 * "xN": x's network with room for N networks of its size, bits - ceil(log2 N).
 */
function _ipsplit(x, spec) {
	var ip = _ipParse(x), match = /^([x\/]?)(\d+)$/.exec(String(spec));
	if (ip === null || match === null) return null;
	var n = parseInt(match[2], 10);
	if (match[1] === "x") {
		var bits = n < 1 ? -1 : ip.bits - _BigInteger.valueOf(n - 1).bitLength();
		return bits < 0 ? null : _ipText(_first({value: ip.value, width: ip.width, bits: bits}), ip.v6) + "/" + bits;
	}
	if (n > ip.width) return null;
	if (n <= ip.bits) return _ipText(_first({value: ip.value, width: ip.width, bits: n}), ip.v6) + "/" + n;
	if (n - ip.bits > 16) return "overflow " + (n - ip.bits) + " " + n;
	var list = [], value = _first(ip), step = _BigInteger.ONE.shiftLeft(ip.width - n);
	for (var i = 0; i < 1 << (n - ip.bits); i++, value = value.add(step)) list.push(_ipText(value, ip.v6) + "/" + n);
	return list.join(",");
}

/*
 * The union of a comma-separated list of addresses, CIDRs and "a - b" ranges as CIDRs, IPv4
 * first, each family ascending; mode 2 adds each gap between two blocks as "- cidr" entries.
 */
function _aggregate(list, mode) {
	var families = [[], []], entries = String(list).split(","), result = [];
	for (var i = 0; i < entries.length; i++) {
		if (entries[i].trim() === "") continue;
		var ends = entries[i].split(/\s*-\s*/), a = _ipParse(ends[0]), b = _ipParse(ends[ends.length - 1]);
		if (ends.length > 2 || a === null || b === null || a.v6 !== b.v6) return null;
		var range = ends.length === 2 ? [a.value, b.value] : [_first(a), _last(a)];
		if (range[0].compareTo(range[1]) > 0) return null;
		families[a.v6 ? 1 : 0].push(range);
	}
	for (var family = 0; family < 2; family++) {
		var ranges = families[family].sort(function (p, q) { return p[0].compareTo(q[0]); }), merged = [];
		for (i = 0; i < ranges.length; i++) {
			var last = merged[merged.length - 1];
			if (last !== undefined && ranges[i][0].compareTo(last[1].add(_BigInteger.ONE)) <= 0) {
				if (ranges[i][1].compareTo(last[1]) > 0) last[1] = ranges[i][1];
			} else {
				merged.push([ranges[i][0], ranges[i][1]]);
			}
		}
		for (i = 0; i < merged.length; i++) {
			if (i > 0 && mode == 2) result = result.concat(_cidrs(merged[i - 1][1].add(_BigInteger.ONE), merged[i][0].subtract(_BigInteger.ONE), family ? 128 : 32, family === 1, "- "));
			result = result.concat(_cidrs(merged[i][0], merged[i][1], family ? 128 : 32, family === 1, ""));
		}
	}
	return result.join(",");
}

/* The smallest network holding a's first and b's last address; "~" when it holds more. */
function supernet(a, b) {
	var first = _ipParse(a), last = _ipParse(b);
	if (first === null || last === null || first.v6 !== last.v6) return null;
	var start = _first(first), end = _last(last), bits = first.width - start.xor(end).bitLength();
	var net = {value: start, width: first.width, bits: bits};
	return (_first(net).equals(start) && _last(net).equals(end) ? "" : "~") + _ipText(_first(net), first.v6) + "/" + bits;
}
