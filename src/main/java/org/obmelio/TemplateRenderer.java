package org.obmelio;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingException;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/* Class: org.obmelio.TemplateRenderer
 * Extends: java.lang.Object
 */
final public class TemplateRenderer {

	/* Variable: version
	 * Version string.
	 */
	String version="3.0.2";

	/* Variable: build
	 * Build number.
	 */
	String build="19027";


	/* Constants
	 */
	private final Pattern elsePattern = Pattern.compile("^[ \\t]*(<ELSE>)[ \\t]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private final Pattern endIfPattern = Pattern.compile("^[ \\t]*(</IF>)[ \\t]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private final Pattern elseIfPattern = Pattern.compile("^[ \\t]*(<ELSE[ \\t]+IF[ \\t]*\\(([^\\r\\n]*)\\)[ \\t]*>)[ \\t]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private final Pattern endForPattern = Pattern.compile("^[ \\t]*(</FOR(?:EACH)?>)[ \\t]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * The back-reference requires the same quote at both ends. Group 2 is the inner text.
	 */
	public final Pattern quotedStringPattern = Pattern.compile("^([\"'])(.*)\\1$");
	public final Pattern tagPattern = Pattern.compile("</?obmelio:(?:data|template|snippet|group_by)", Pattern.CASE_INSENSITIVE);
	/**
	 * The greedy (.*) with DOTALL runs to the last closing data tag, so several data blocks are
	 * captured as one.
	 */
	public final Pattern dataBlockPattern = Pattern.compile("^\\s*<templatefx:data>\\s*\\r?\\n(.*)(?:\\r?\\n)?\\s*</templatefx:data>\\s*$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	public final Pattern groupByPattern = Pattern.compile("^\\s*<templatefx:group_by\\s*=\\s*(.*?)\\s*/>\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * The lazy body matches each snippet separately. The snippet name cannot contain whitespace.
	 */
	public final Pattern snippetPattern = Pattern.compile("^\\s*<templatefx:snippet\\s*=\\s*(\\S+?)>\\s*?\\r?\\n(.*?)(?:\\r?\\n)?\\s*</templatefx:snippet>\\s*$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Like the data pattern, this runs to the last closing template tag.
	 */
	public final Pattern templatePattern = Pattern.compile("^\\s*<templatefx:template>\\s*\\r?\\n(.*)(?:\\r?\\n)?\\s*</templatefx:template>\\s*$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	Pattern base64Pattern = Pattern.compile("^\\s*<base64>\\s*(.*?)\\s*</base64>\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Names may contain inner spaces. Surrounding spaces and tabs are trimmed, and a name stays on
	 * one line.
	 */
	public final Pattern angleVariablePattern = Pattern.compile("<<[ \\t]*(\\S.*?)[ \\t]*>>");
	public final Pattern bracePlaceholderPattern = Pattern.compile("\\{\\{[ \\t]*(\\S+?)[ \\t]*\\}\\}");
	/**
	 * The first "?>" ends a block, even inside a script string. (?!=) leaves <?= to the echo
	 * pattern.
	 */
	public final Pattern phpBlockPattern = Pattern.compile("(<\\?(?!=))(.*?)(\\?>)", Pattern.DOTALL);
	/**
	 * Echo tags must open and close on one line.
	 */
	public final Pattern phpEchoPattern = Pattern.compile("(<\\?=)([^\\r\\n]*?)(\\?>)");
	/**
	 * IF tags must stand on their own line. Group 2, the condition, runs to the last ')' on that
	 * line.
	 */
	public final Pattern ifPattern = Pattern.compile("^[ \\t]*(<IF[ \\t]*\\(([^\\r\\n]*)\\)[ \\t]*>)[ \\t]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is an IF tag and group 3 an </IF> line. Callers track nesting depth by testing group
	 * 1 and read the closing tag's position through group 3.
	 */
	public final Pattern ifOrEndPattern = Pattern.compile("(?:"+ifPattern.pattern()+"|"+endIfPattern.pattern()+")", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Groups 1-2 come from an ELSE IF line and group 3 from a bare ELSE line.
	 */
	public final Pattern elseIfOrElsePattern = Pattern.compile("(?:"+elseIfPattern.pattern()+"|"+elsePattern.pattern()+")", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 2 is the loop variable and group 3 the bracket contents, up to the last ']' on the
	 * line.
	 */
	public final Pattern forPattern = Pattern.compile("^[ \\t]*(<FOR(?:EACH)?[ \\t]+(\\S+)[ \\t]*=[ \\t]*\\[([^\\r\\n]*)\\][ \\t]*>)[ \\t]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is a FOR tag and group 4 a </FOR> line. Error messages quote the closing tag through
	 * group 4.
	 */
	public final Pattern forOrEndPattern = Pattern.compile("(?:"+forPattern.pattern()+"|"+endForPattern.pattern()+")", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 2 is the group key, group 4 the optional bracketed height with its padding, group 7
	 * the body and group 8 the </GROUP> line. The lazy body stops at the first </GROUP>, so a
	 * GROUP inside another GROUP's body ends the outer match at the inner closing tag.
	 */
	public final Pattern groupBlockPattern = Pattern.compile("^[ \\t]*(<GROUP[ \\t]*=[ \\t]*(\\S+[^\\r\\n]*?)[ \\t]*>(?:(\\[)([ \\t]*([^\\r\\n]*)[ \\t]*)(\\]))?)[ \\t]*$(.+?)^[ \\t]*(</GROUP>)[ \\t]*$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Only lines whose first non-blank character is '#' are comments.
	 */
	public final Pattern commentPattern = Pattern.compile("^[ \\t]*(#.*)$", Pattern.MULTILINE);
	public final Pattern inlineExpressionPattern = Pattern.compile("%\\{[ \\t]*(\\S+?)(?:[ \\t]*\\([ \\t]*(.*?)[ \\t]*\\))?[ \\t]*\\}%");
	/**
	 * Group 1 is the marker after <<<. The body in group 2 runs to the first line that starts with
	 * the same marker.
	 */
	private final Pattern heredocPattern = Pattern.compile("<<<[ \\t]*(\\S+[^\\r\\n]*?)\\s*?^(.*?)^[ \\t]*\\1", Pattern.MULTILINE | Pattern.DOTALL);
	private final Pattern scriptTagPattern = Pattern.compile("(?:<\\?(?!=)|<\\?=)");
	private final Pattern scriptBlockPattern = Pattern.compile("(?:"+phpBlockPattern.toString()+"|"+phpEchoPattern.toString()+"|"+ifPattern.toString()+"|"+elseIfPattern.toString()+")", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The start, end and optional STEP are each a single non-blank token.
	 */
	private final Pattern forRangePattern = Pattern.compile("^[ \\t]*(\\S+)[ \\t]+TO[ \\t]+(\\S+)(?:[ \\t]+STEP[ \\t]+(\\S+))?[ \\t]*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Group numbers of this combined pattern are read by renderBlocks: 1-2 are the IF tag and
	 * condition, 3-5 the FOR tag, variable and list, 6-8 the echo tag, body and close, and 9-11
	 * the script block, body and close. Changing any part shifts every later number.
	 */
	private final Pattern blockStartPattern = Pattern.compile("(?:"+ifPattern.pattern()+"|"+forPattern.pattern()+"|"+phpEchoPattern.pattern()+"|"+phpBlockPattern.pattern()+")", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	final Pattern emptyPercentPattern = Pattern.compile("\\{[ \\t]*%[ \\t]*\\}");
	private final Pattern filterPattern = Pattern.compile("(\\S+.*?)\\s*(=~|!~|==|!=)\\s*(.*)");

	/* Constants: jsResources
	 * The Javascript resources.
	 */
	public final String[] jsResources = {"/js/ObmeLio.js"};

	/* Variables: js*
	 */
	public String jsPrelude=null;
	public String jsGlobals=null;

	/* Variable: forIterationLimit
	 * The maximum number of iterations permitted in a FOR block.
	 */
	private final int forIterationLimit = 1024;


	/* Constructor: TemplateRenderer()
	 */
	public TemplateRenderer() {
		// jsPrelude and jsGlobals are only built here as script text. Nothing in this class
		// evaluates them.
		this.jsPrelude = "var obmelio = {";
		this.jsPrelude += "\"version\": \"" + this.version + "\"";
		this.jsPrelude += ", \"build\": \"" + this.build + "\"";
		this.jsPrelude += ", \"jre_version\": \"" + System.getProperty("java.version") + "\"";
		this.jsPrelude += "};";
		this.jsPrelude += "var _isip_cache = {};";
		this.jsGlobals = "var globals = {};";
		this.jsGlobals += "obmelio.khash = {};";
	}

	/* Method: stripComments()
	 * Strip comments from a template.
	 *
	 * Parameters:
	 * _template - The unformatted template.
	 */
	public final StringBuilder stripComments(String _template) {
		StringBuilder tmplBuffer = new StringBuilder(_template);

		Matcher commentMatcher = this.commentPattern.matcher(tmplBuffer);

		// find(pos) resets the matcher, which then re-reads the edited buffer's length.
		for (int pos=0; commentMatcher.find(pos);) {
			// A "##" not followed by a third '#' escapes a literal '#': one '#' is dropped and the
			// line is kept. pos steps back one because the buffer just shrank by one character.
			if (commentMatcher.group(1).matches("^##(?!#).*")) {
				tmplBuffer.replace(commentMatcher.start(1),commentMatcher.start(1)+1, "");
				pos = commentMatcher.end() - 1;
			}
			else {
				int[] posRef = TemplateRenderer.expandRemovalRange(tmplBuffer.toString(),"",commentMatcher.start(),commentMatcher.end());
				tmplBuffer.replace(posRef[0],posRef[1],"");
				pos = posRef[0];
			}
		}

		// Leading and trailing blank lines are removed, and every tab becomes two spaces,
		// including tabs inside strings.
		return new StringBuilder(tmplBuffer.toString().replaceAll("^(?:\\r?\\n)+","").replaceAll("(?:\\r?\\n)+$","").replaceAll("\t", "  "));
	}

	/* Method: expandRemovalRange()
	 * Expands a range targetted for removal by a single newline, leading or following it (if the range is on its own line).
	 *
	 * Parameters:
	 * text - The text.
	 * replacement - The proposed replacement string.
	 * start - The start position.
	 * end - The end position.
	 *
	 * Returns:
	 * Returns an array of integers representing the removal start and end position.
	 */
	public static int[] expandRemovalRange(String _text, String _replacement, int _start, int _end) {
		int[] range={_start, _end};

		// see if we can expand the replaced section to take in hanging return carriages (e.g. if it's on its own line)
		if (_replacement.length() == 0) { // we only bother with this if we're deleting the string (in which case creation of blank lines doesn't make sense)
			boolean[] envelopedFlags={false,false};
			int hanging=0;

			if (_start == 0 ) hanging++; // start of the file (i.e. \A)
			else if (_text.charAt(_start-1) == '\n') { // after return carriage
				hanging++;
				envelopedFlags[0]=true;
			}
			if (_end == _text.length()) hanging+=2; // end of the file (i.e. \z)
			else if (_text.charAt(_end) == '\n') { // before return carriage
				hanging+=2;
				envelopedFlags[1]=true;
			}

			// hanging is 1 for a line start (or start of text) plus 2 for a line end (or end of
			// text), so 3 means the range fills a whole line. For example, removing "X" from
			// "a\nX\nb" yields "a\nb", and from "a\nX" yields "a".
			if (hanging == 3) {
				// only remove trailing carriage return if we're not in already removing an end or start
				if (envelopedFlags[1]) range[1]++;
				else if (envelopedFlags[0]) range[0]--;
			}
		}

		return range;
	}

	/* Method: expandHeredocs()
	 * Transforms heredocs into standard double-quoted strings.
	 *
	 * Parameters:
	 * _template - The template string to expand heredoc's in.
	 *
	 * Returns:
	 * A StringBuilder with heredoc's expanded.
	 */
	public final StringBuilder expandHeredocs(String _template) {
		StringBuilder tmplBuffer = new StringBuilder(_template);

		Matcher convMatcher;
		StringBuilder strBuffer;
		int[] posRef;
		// The matcher is rebuilt on each pass over the current text, and pos moves past the
		// inserted literal so it is not rescanned.
		for (int pos=0; pos < tmplBuffer.length() && (convMatcher=this.heredocPattern.matcher(tmplBuffer.toString())).find(pos); pos = posRef[0] + strBuffer.length()) {
			String[] convArr=convMatcher.group(2).split("\\r?\\n");
			strBuffer = new StringBuilder("\"");

			// A body whose first line is empty yields "".
			if (convArr.length > 0 && convArr[0].length() > 0) {
				// Each body line has '"' escaped, ${name} turned into " + name + ", and \n
				// appended. For example, Hi "x" ${name} becomes "Hi \"x\" " + name + "\n".
				for (int i=0; i < convArr.length; i++) strBuffer.append(convArr[i].replaceAll("\"","\\\\\"").replaceAll("\\$\\{\\s*(\\S+?)\\s*\\}", "\" + $1 + \"")+"\\n");
			}
			strBuffer.append("\"");

			// The replacement always holds at least the two quotes, so this range is the match
			// unchanged.
			posRef = TemplateRenderer.expandRemovalRange(tmplBuffer.toString(), strBuffer.toString(), convMatcher.start(),convMatcher.end());
			tmplBuffer.replace(posRef[0],posRef[1],strBuffer.toString());
		}

		return tmplBuffer;
	}

	/* Method: openDnsClient()
	 * Wrapper function to instantiate and return an instance of DnsLookup.
	 *
	 * Returns:
	 * Returns a DnsLookup instance.
	 */
	public final DnsLookup openDnsClient(String _provider) throws NamingException {
		return new DnsLookup(this,_provider);
	}

	/* Method: collectGroupedOutput()
	 * Re-org any GROUP BY buffers that may exist containing groupd output into a single results buffer.
	 *
	 * Parameters:
	 * data - The data reference to process grouped output for.
	 */
	public final void collectGroupedOutput(TemplateData _data) {
		ArrayList<String> excludeNames = new ArrayList<String>();

		// determine any subgroups we need to exclude based on filter char group criteria
		for (String criteria : _data.groupFilters) {
			String[] criteriaArray = criteria.split("\\s*,\\s*");
			String[] operatorArray = new String[criteriaArray.length];
			Pattern[] regexPatternArray = new Pattern[criteriaArray.length];
			String[] targetArray = new String[criteriaArray.length];

			for (int i=0; i < criteriaArray.length; i++) {
				Matcher filterMatcher = this.filterPattern.matcher(criteriaArray[i]);
				if (filterMatcher.find()) {
					if (filterMatcher.group(2).equals("=~") || filterMatcher.group(2).equals("!~")) {
						try {
							regexPatternArray[i] = Pattern.compile(filterMatcher.group(3),Pattern.CASE_INSENSITIVE);
						}
						catch (PatternSyntaxException ex) {
							ex.printStackTrace();
						}
					}
	
					operatorArray[i] = filterMatcher.group(2);
					targetArray[i] = filterMatcher.group(3);
				}
			}

			for (String groupName : _data.sections.keySet()) {
				if (!excludeNames.contains(groupName)) {
					boolean inGroup=false;
					for (int i=0; i < criteriaArray.length; i++) {
						if (operatorArray[i].equals("=~")) {
							// check for match
							if (regexPatternArray[i].matcher(groupName).find()) {
								inGroup = true;
								break;
							}
						}
						else if (operatorArray[i].equals("!~")) {
							// check for match
							if (!regexPatternArray[i].matcher(groupName).find()) {
								inGroup = true;
								break;
							}
						}
						else if (operatorArray[i].equals("==")) {
							if (groupName.equalsIgnoreCase(targetArray[i])) {
								inGroup = true;
								break;
							}
						}
						else if (operatorArray[i].equals("!=")) {
							if (!groupName.equalsIgnoreCase(targetArray[i])) {
								inGroup = true;
								break;
							}
						}
					}
	
					if (!inGroup) excludeNames.add(groupName);
				}
			}
		}

		// sort the subgroup entries by the first row
		List<Entry<String,TreeMap<String,StringBuilder>>> subgroupEntries = new ArrayList<Entry<String,TreeMap<String,StringBuilder>>>(_data.sections.entrySet());
		// Groups are ordered by their smallest row key, so height and then row number decide which
		// group comes first. firstKey needs a non-empty map, and extractGroups never stores an
		// empty one.
		Collections.sort(subgroupEntries, new Comparator<Entry<String,TreeMap<String,StringBuilder>>>() {
			public int compare(Entry<String,TreeMap<String,StringBuilder>> left, Entry<String,TreeMap<String,StringBuilder>> right) {
				return left.getValue().firstKey().compareTo(right.getValue().firstKey());
			}
		});


		// now merge the resulting sections into the main output buffer
		for (Entry<String,TreeMap<String,StringBuilder>> entry : subgroupEntries) {
			String subGroupName = entry.getKey();
			if (!excludeNames.contains(subGroupName)) {
				TreeMap<String,StringBuilder> subGroupTree = _data.sections.get(subGroupName);

				for (Iterator<String> subgroupIterator=subGroupTree.keySet().iterator(); subgroupIterator.hasNext();) {
					String rowKey = subgroupIterator.next();
					StringBuilder rowBuffer = subGroupTree.get(rowKey);

					// A group already present in groupOutput gets the new rows appended after a
					// newline.
					if (_data.groupOutput.containsKey(subGroupName)) _data.groupOutput.get(subGroupName).append("\n"+rowBuffer);
					else _data.groupOutput.put(subGroupName, new StringBuilder(rowBuffer));

					// remove subgroup entries as we go to prevent duplicate insertions at completion
					rowBuffer.setLength(0);
				}
			}
		}

		return;
	}

	/* Method: expandAlternatives()
	 * Examines the supplied expression for alternative OR-type sequences and returns a separator-delimited expansion.
	 *
	 * Parameters:
	 * origExpr - The original expression.
	 * separator - The separator to use when delimiting the output sequence.
	 *
	 * Returns:
	 * Returns a String with the permutations delimited by the separator.
	 */
	public static String expandAlternatives(String origExpr, char separator) {

		// expand expressions into an array and return the whole lot in one string delimited by the separator at the end
		ArrayList<String> exprArray = new ArrayList<String>();
		exprArray.add(origExpr);

		// find the first pair of round brackets (if any), then extract the values contained within and for each create a separate permutation of the expression in the round brackets
		// repeat until there are no more expressions with round brackets
		if (origExpr.contains("[") || origExpr.contains("(")) {
			try {
				Pattern expressionPattern = Pattern.compile("\\((.+?)\\)");
				// Each (a|b) group spawns one copy per alternative, appended to the list. The
				// original is removed and the index stepped back, so copies with further groups
				// are expanded too: x(a|b)y(1|2) yields xay1, xay2, xby1, xby2.
				for (int arrPos=0; arrPos < exprArray.size(); arrPos++) {
					String expr = exprArray.get(arrPos);
					Matcher exprMatcher = expressionPattern.matcher(expr);
					
					if (exprMatcher.find()) {
						String[] subexprArray = exprMatcher.group(1).split("\\|");
						for (String subexpr : subexprArray) exprArray.add(expr.substring(0, exprMatcher.start()) + subexpr + expr.substring(exprMatcher.end()));
	
						// remove original in round brackets
						exprArray.remove(arrPos--);
					}
				}

				// determine any ranges in any expressions in square brackets
				Pattern rangePattern = Pattern.compile("\\[([A-Z0-9\\-]+)\\]",Pattern.CASE_INSENSITIVE);
				Pattern charRangePattern = Pattern.compile("[A-Z0-9](-[A-Z0-9])?",Pattern.CASE_INSENSITIVE);
				Pattern errorPattern = Pattern.compile("(?:[A-Z]-[^A-Z]|[a-z]-[^a-z]|[0-9]-[^0-9]|[^A-Za-z0-9]-)");

				int arrPos=0, permutations=0;
				while (arrPos < exprArray.size()) {
					String expr = exprArray.get(arrPos);
					Matcher exprMatcher = rangePattern.matcher(expr);

					// Only the first [...] in an expression is tried on each visit. A mixed-class
					// range such as [a-5] leaves the expression unexpanded.
					if (exprMatcher.find() && !errorPattern.matcher(exprMatcher.group(1)).find()) {
						ArrayList<String> rangeArray = new ArrayList<String>();

						Matcher subexprMatcher = charRangePattern.matcher(exprMatcher.group(1));
						while (subexprMatcher.find()) {
							if (subexprMatcher.group().contains("-")) {
								String[] subexprArray = subexprMatcher.group().split("-");
								if (subexprArray[0].charAt(0) < subexprArray[1].charAt(0)) {
									// Ranges are inclusive and may run downward: [a-c] gives a, b,
									// c and [3-1] gives 3, 2, 1. Single characters such as [xz]
									// give x and z.
									for (int i=(int)subexprArray[0].charAt(0); i <= (int)subexprArray[1].charAt(0); i++) rangeArray.add(Character.toString((char)i));
								}
								else {
									for (int i=(int)subexprArray[0].charAt(0); i >= (int)subexprArray[1].charAt(0); i--) rangeArray.add(Character.toString((char)i));
								}
							}
							else rangeArray.add(subexprMatcher.group());
						}

						for (int i=0; i < rangeArray.size(); i++) {
							exprArray.add(expr.substring(0, exprMatcher.start()) + rangeArray.get(i) + expr.substring(exprMatcher.end()));
							permutations++;
						}

						exprArray.remove(arrPos--);
					}

					// The count grows by one per generated expression and per visited entry, in
					// the bracket phase only. At 50000 the marker string is returned in place of
					// any result.
					if (permutations >= 50000) return "{expand overflow}";
					arrPos++;
					permutations++;
				}
			}
			catch (Exception ex) {
				// Any exception yields null, so callers must handle it.
				ex.printStackTrace();
				return null;
			}
		}

		return String.join( Character.toString(separator), exprArray);
	}

	/* Method: formatRanges()
	 * Formats a TreeSet of integers in shortest possible range syntax.
	 *
	 * Parameters:
	 * rangeSet - The TreeSet to format.
	 *
	 * Returns:
	 * A string with an integer range representing the TreeSet.
	 */
	public static String formatRanges(TreeSet<Integer> rangeSet) {
		Integer start=null, prev=null;
		StringBuilder strBuffer = new StringBuilder();

		// Runs of three or more collapse to a-b, while a pair stays as two numbers: {1,2,3,5,7,8}
		// gives "1-3,5,7,8". An empty set leaves start null, so callers must pass at least one
		// number.
		for (Integer num : rangeSet) {
			if (start != null && prev != null) {
				if (prev.equals(num-1)) prev = num;
				else {
					// output
					if (start.equals(prev)) strBuffer.append(start+",");
					else if (start.equals(prev-1)) strBuffer.append(start+","+prev+",");
					else strBuffer.append(start+"-"+prev+",");

					// reset
					start = prev = num;
				}
			}
			else {
				start = prev = num;
			}
		}

		// output last number
		if (start.equals(prev)) return strBuffer.toString()+start;
		else if (start.equals(prev-1)) return strBuffer.toString()+start+","+prev;
		else return strBuffer.toString()+start+"-"+prev;
	}

	/* Method: applyMutations()
	 * Applies output mutations to output buffer.
	 *
	 * Parameters:
	 * _data - The template data.
	 * mutations - A collection of mutations to apply.
	 * output - The output to mutate.
	 * i - The record we're rending for.
	 */
	public static void applyMutations(TemplateData _data, LinkedHashMap mutations, StringBuilder output, int i) {
		if (mutations.size() > 0) {
			String out = output.toString();

			for (Iterator entryIterator=mutations.entrySet().iterator(); entryIterator.hasNext();) {
				Entry entry = (Entry)entryIterator.next();
				String regex = (String)entry.getKey();
				String newValue = (String)entry.getValue();

				// A pattern that fails is reported with code 111 and skipped. The leading "null "
				// in its message is the word reportError strips.
				try {
					// Mutations run in insertion order, each on the previous result. Values are
					// Matcher replacement strings, so $n and backslashes keep their regex meaning.
					Pattern regexPattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL);
					Matcher regexMatcher = regexPattern.matcher(out);
					out = regexMatcher.replaceAll(newValue);
				}
				catch (Exception ex) {
					// log the error at the end of processing so that it doesn't pretty up our output
					TemplateRenderer.reportError(_data, i, "111", "<? add_output_mutation(\""+regex+"\", \""+newValue+"\") ?>", new ScriptException("null "+ex.getMessage()));
				}
			}

			// The buffer is rewritten once, after all mutations have run.
			output.replace(0,output.length(),out);
		}
		return;
	}
	
	/* Method: addError()
	 * Records any errors that occurred in the <TemplateData>.
	 *
	 * Parameters:
	 * data - The <TemplateData> we're recording errors for.
	 * record - The record.
	 * message - The error message to record.
	 *
	 * See Also:
	 * <TemplateRenderer.reportError()>
	 */
	public static void addError(TemplateData _data, int _record, String _message) {
		TreeSet<Integer> errArray = new TreeSet<Integer>();
		// Errors are merged per identical message, so one text lists every record it hit, in
		// sorted order.
		if (_data.errors.containsKey(_message)) errArray.addAll(_data.errors.get(_message));
		errArray.add(_record);
		_data.errors.put(_message, errArray);

		return;
	}

	/* Method: reportError()
	 * Reports the error encountered whilst executing the script tags.
	 *
	 * Parameters:
	 * data - The <TemplateData> we're reporting errors for.
	 * record - The record that's being rendered.
	 * block_id - A string identifying the block type.
	 * block_text - The text of the block about to be executed.
	 * ex - The Exception.
	 *
	 * See Also:
	 * <addError()>
	 */
	private static void reportError(TemplateData _data, int _record, String _blockId, String _blockText, Exception _ex) {
		// A message starting "[SKIP ROW]" sets skipRow, which ends renderBlocks' loop for the row.
		// Nothing is recorded.
		if (_ex.getMessage().matches("^\\[SKIP ROW\\].*")) {
			// skip the row
			_data.skipRow = true;
		}
		else {
			Matcher cancelMatcher = Pattern.compile("^\\[CANCEL:(.*)\\]").matcher(_ex.getMessage());

			// "[CANCEL:reason]" keeps only the first reason, disables the data and sets dirty.
			if (cancelMatcher.find()) {
				if (_data.lastError == null) _data.lastError = cancelMatcher.group(1);
				_data.enabled = false;
				_data.dirty = true;
			}
			else {
				String message = _blockText + "\n";

				if (_ex instanceof AccessControlException) {
					message += "[AccessControlException <"+ _blockId +">]: "+_ex.getMessage();
				}
				else {
					// The message's first word is dropped and a trailing "(<Unknown source>..."
					// location is removed. This is why messages built in this class begin with a
					// throwaway "null " or ". ".
					message += "[ScriptException <"+ _blockId +">]: "+ _ex.getMessage().replaceAll("^\\S+\\s+","").replaceAll("(?i)\\s*\\(<Unknown source>.*$","");
				}

				TemplateRenderer.addError(_data, _record, message);
			}
		}

		return;
	}

	/* Method: extractGroups()
	 * Extracts instances of GROUP BY from the specified templates buffer and place in the specified _data.sections.
	 *
	 * Parameters:
	 * _data - Our template data.
	 * groupName - The name of the group by to search for.
	 * displayBuffer - A StringBuilder containing the primary template data.
	 * rowCount - The template table row number we're dealing with.
	 */
	public final void extractGroups(TemplateData _data, String _groupName, StringBuilder _displayBuffer, int _rowCount) {
		// prefix with a number of extra chars so we can sort them independent of the row number
		// we use a ten-digit field padded with zeroes for substitutions without a height value
		String padding = (("0000000000")+_rowCount+"9");
		// Example: row 42 gives padding "0000000000429" and rowNo "0000429". Row counts above
		// 999999 keep only their last six digits.
		String rowNo=padding.substring(padding.length()-7); // last 7 digits of the padded row number
		String rowKey="0000000000."+rowNo; // sorts ahead of any rows with an explicit height

		int offset=0;
		Matcher groupByMatcher = groupBlockPattern.matcher(_displayBuffer);
		// find(offset) resets the matcher over the live buffer, so removals made below are seen.
		while (((offset=groupByMatcher.find(offset) ? groupByMatcher.start(1) : -1) >= 0)) {
			rowKey="0000000000."+rowNo; // each block without a height gets the zero height again
			if (groupByMatcher.group(4) != null) {
				try {
					// prefix with zeroes (up to 9999999999) and strip off the trailing record number value (e.g. sets up the row number for sorting)
					padding = ("0000000000")+Integer.valueOf(groupByMatcher.group(4).trim());
					// A height of [5] gives "0000000005.0000429". Keys compare as strings, so
					// height sorts first, then row, and the zero height used without [n] comes
					// first.
					rowKey = padding.substring(padding.length()-10)+"."+rowNo;
				}
				catch (NumberFormatException _ex) {
					// invalid row number - unlikely but could happen
					// skip it
					offset=groupByMatcher.end();
					// A block with a non-numeric height stays in the text, and scanning continues
					// after it.
					continue;
				}
			}

			String groupKey = groupByMatcher.group(2);
			Matcher quotedStrMatcher = this.quotedStringPattern.matcher(groupKey);
			if (quotedStrMatcher.find()) groupKey = quotedStrMatcher.group(2); // e.g. quoted string values extracted from ''/""

			String groupValue = groupByMatcher.group(7).replaceAll("^(\\r?\\n)+","").replaceAll("(\\r?\\n)+$","").replaceAll("(?m)[ \\t]+$","");
			// This warning is recorded against record 0 each time such a block is met.
			if (_data.headers != null && groupKey.equals(_groupName)) addError(_data, 0, "WARNING: It isn't recommended to use GROUP BY blocks within the template as well as setting a \"Group By\" value in the DataTemplate.\n         This may result in unexpected whitespace in your output if you use the same value for both.");

			// A block for the requested group with no height is unwrapped in place. Every other
			// block moves into sections and is cut from the buffer.
			if (groupKey.equals(_groupName) && rowKey.startsWith("0000000000.")) {
				// just expand here
				int[] posRef = TemplateRenderer.expandRemovalRange(_displayBuffer.toString(), groupValue, groupByMatcher.start(),groupByMatcher.end());
				_displayBuffer.replace(posRef[0],posRef[1],groupValue);
			}
			else {
				// strip out from buffer and place in section
				Pattern printablePattern = Pattern.compile("\\S+");
				// Whitespace-only bodies are not stored, though the block is still removed.
				if (printablePattern.matcher(groupValue).find()) {
					if (_data.sections.containsKey(groupKey)) {
						TreeMap<String,StringBuilder> sectionsRef = _data.sections.get(groupKey);
						if (sectionsRef.containsKey(rowKey)) sectionsRef.get(rowKey).append("\n"+groupValue);
						else sectionsRef.put(rowKey,new StringBuilder(groupValue));					}
					else {
						TreeMap<String,StringBuilder> sectionsRef = new TreeMap<String,StringBuilder>();
						sectionsRef.put(rowKey, new StringBuilder(groupValue));
						_data.sections.put(groupKey,sectionsRef);
					}
				}

				int[] posRef = TemplateRenderer.expandRemovalRange(_displayBuffer.toString(), "", groupByMatcher.start(),groupByMatcher.end());
				_displayBuffer.replace(posRef[0],posRef[1],"");
			}

			// Rescanning from where the block started picks up GROUP blocks inside a body that was
			// just unwrapped.
			if ((offset=groupByMatcher.start(1)) > _displayBuffer.length()) break;
		}

		// if we have anything left, then dump it in the global section
		_displayBuffer = new StringBuilder(_displayBuffer.toString().replaceAll("(?m)[ \\t]+$",""));
		Pattern printablePattern = Pattern.compile("\\S+");
		if (printablePattern.matcher(_displayBuffer.toString()).find()) {
			if (_data.sections.containsKey(_groupName)) {
				TreeMap<String,StringBuilder> sectionsRef = _data.sections.get(_groupName);
				if (sectionsRef.containsKey("0000000000."+rowNo)) sectionsRef.get("0000000000."+rowNo).append("\n"+_displayBuffer);
				else sectionsRef.put("0000000000."+rowNo,new StringBuilder(_displayBuffer));
			}
			else {
				TreeMap<String,StringBuilder> sectionsRef = new TreeMap<String,StringBuilder>();
				sectionsRef.put("0000000000."+rowNo, new StringBuilder(_displayBuffer));
				_data.sections.put(_groupName,sectionsRef);
			}
		}

		return;
	}

	/* Method: renderBlocks()
	 * Render template IF and FOR blocks and script tags.
	 *
	 * Parameters:
	 * _data - A <TemplateData> instance.
	 * _engine - A <javax.script.ScriptEngine> instance.
	 * _buffer - The primary <StringBuilder> instance.
	 * _tableRow - The current integer representing the row we're rendering.
	 */
	@SuppressWarnings("unchecked")
	public final void renderBlocks(TemplateData _data, ScriptEngine _engine, StringBuilder _buffer, int _tableRow) {
		try {
			// Resets _poutput and then prints the value of _x, so an echo tag's output is exactly
			// that value.
			CompiledScript compiledScript = ((Compilable)_engine).compile("_poutput = \"\"; print(eval(_x));");
			// Wrapping the condition in parentheses makes eval read text such as {...} as an
			// expression. The result is coerced to true or false and stored in _y.
			CompiledScript compiledConditionScript = ((Compilable)_engine).compile("var _y = eval('(' + _x + ')') ? true : false");

			Matcher offsetMatcher;
			String evalScript=null;
			int offset = 0;
			// find(offset) resets the matcher, which then reads the live buffer, so edits made
			// inside the loop are seen on the next pass.
			for (offsetMatcher=blockStartPattern.matcher(_buffer); offsetMatcher.find(offset) && _data.enabled && !_data.skipRow;) { // loop stops once the row is skipped or cancelled
				// A row whose dirty flag is already set aborts with an exception.
				if (_data.dirty) throw new Exception(); // bail out once cancelled

				// if <if> block detected
				if (offsetMatcher.group(1) != null) {
					int nestedIfs=1;

					Matcher nestedOffsetMatcher=null;
					// This loop counts IF depth starting just inside the opening tag. It stops
					// either with the matcher on the </IF> that brings the depth to zero, or with
					// the depth above zero when no balancing </IF> exists.
					for (nestedOffsetMatcher=ifOrEndPattern.matcher(_buffer),nestedOffsetMatcher.region(offsetMatcher.start(1)+1,_buffer.length()); nestedIfs > 0 && nestedOffsetMatcher.find(); nestedIfs+=((nestedOffsetMatcher.group(1) != null)?+1:-1));

					// break out of loop if we've exhausted all our IF/END IF pairs
					if (nestedIfs == 0) {
						ArrayList<MatchResult> ifRegions = new ArrayList<MatchResult>();
						ArrayList<Boolean> ifResults = new ArrayList<Boolean>();
						MatchResult lastEndIfMatch=nestedOffsetMatcher.toMatchResult();
						MatchResult lastElseMatch=null;

						Matcher elseIfOffsetMatcher=elseIfOrElsePattern.matcher(_buffer);
						// The +1 and -1 step over the newline after the IF tag and the newline
						// before the matching </IF>.
						int regionStart=offsetMatcher.end(1)+1, regionEnd=nestedOffsetMatcher.start(3)-1;
						boolean elseConditionMet=false;
		
						ifRegions.add(offsetMatcher.toMatchResult());
						// if the condition checker pattern matched nothing, the region end might be less than than the region start
						if (regionEnd >= regionStart) {
							nestedOffsetMatcher.region(regionStart,regionEnd);
							elseIfOffsetMatcher.region(regionStart,regionEnd);
	
							TreeMap<Integer, String> matchedRegions = new TreeMap<Integer, String>();
							// Nested IF/END IF lines and ELSE IF/ELSE lines are merged in text
							// order. Integer.MAX_VALUE marks an exhausted matcher, and the loop
							// ends once it is the smallest key.
							matchedRegions.put(nestedOffsetMatcher.find() ? nestedOffsetMatcher.start() : Integer.MAX_VALUE, "if");
							matchedRegions.put(elseIfOffsetMatcher.find() ? elseIfOffsetMatcher.start() : Integer.MAX_VALUE, "else");
	
							for (;matchedRegions.firstKey() < Integer.MAX_VALUE;) {
								Entry<Integer,String> firstEntry = matchedRegions.firstEntry();
								matchedRegions.remove(firstEntry.getKey());
	
								if (firstEntry.getValue().equals("if")) {
									nestedIfs += ((nestedOffsetMatcher.group(1) != null) ? +1 : -1);
									matchedRegions.put(nestedOffsetMatcher.find() ? nestedOffsetMatcher.start() : Integer.MAX_VALUE, "if");
								}
								else if (firstEntry.getValue().equals("else")) {
									if (elseIfOffsetMatcher.group(1) != null) {
										// Only ELSE IF and ELSE lines at depth zero belong to this
										// IF, and none are taken after its ELSE.
										if (nestedIfs == 0 && !elseConditionMet) ifRegions.add(elseIfOffsetMatcher.toMatchResult());
										matchedRegions.put(elseIfOffsetMatcher.find() ? elseIfOffsetMatcher.start() : Integer.MAX_VALUE, "else");
									}
									else if (elseIfOffsetMatcher.group(3) != null) {
										if (nestedIfs == 0 && !elseConditionMet) {
											lastElseMatch=elseIfOffsetMatcher.toMatchResult();
											elseConditionMet = true;
										}
										matchedRegions.put(elseIfOffsetMatcher.find() ? elseIfOffsetMatcher.start() : Integer.MAX_VALUE, "else");
									}
								}
							}
						}


						// execute conditions for each block
						for (Iterator<MatchResult> ifMatchResultIterator=ifRegions.iterator(); ifMatchResultIterator.hasNext();) {
							try {
								MatchResult ifConditionMatch=ifMatchResultIterator.next();
								StringBuilder strBuffer = new StringBuilder(ifConditionMatch.group(2));

								Matcher tmpMatcher=angleVariablePattern.matcher(strBuffer);
								Matcher placeholderMatcher=bracePlaceholderPattern.matcher(strBuffer);
								// A condition that still holds <<...>> or {{...}} is reported as
								// invalid syntax instead of being evaluated.
								if (tmpMatcher.find() || placeholderMatcher.find()) throw new ScriptException("null invalid syntax detected");
		
								tmpMatcher=phpBlockPattern.matcher(strBuffer);
								Matcher phpEchoMatcher=phpEchoPattern.matcher(strBuffer);
								if (tmpMatcher.find()) evalBlock(_data,_engine,strBuffer,tmpMatcher,0,_tableRow);
								if (phpEchoMatcher.find()) evalScriptTag(_data,_engine,compiledScript,strBuffer,phpEchoMatcher,0,_tableRow);
								// A condition that still holds a script tag after one evaluation
								// adds no result. The size check below then leaves the whole IF
								// block in place.
								if (tmpMatcher.find(0) || phpEchoMatcher.find(0)) continue; // if we still have a script/echo tag, then the user is trying to recurse so we just bail out

								if (strBuffer.length() > 0) {
									_engine.put("_x", strBuffer);
									compiledConditionScript.eval();
									ifResults.add((Boolean)_engine.get("_y"));
								}
								else ifResults.add(Boolean.FALSE);
							}
							catch (Exception ex) {
								StringBuilder strBuffer = new StringBuilder();
								for (Iterator<MatchResult> _ifMatchResultIterator=ifRegions.iterator(); _ifMatchResultIterator.hasNext();) strBuffer.append(_ifMatchResultIterator.next().group(1)+"\n");
								if (elseConditionMet) strBuffer.append(lastElseMatch.group(3)+"\n");
								strBuffer.append("</IF>");

								// The reported text rebuilds the IF skeleton: each IF and ELSE IF
								// tag, the ELSE if one was taken, and </IF>.
								reportError(_data, _tableRow, "101", strBuffer.toString(), ex);
								break;
							}
						}

						// determine first valid match
						if (ifRegions.size() == ifResults.size()) {
							boolean conditionMet=false;
							for (int i=0; i < ifResults.size(); i++) {
								if (ifResults.get(i)) {
									conditionMet = true;
									// The body runs from the line after the chosen tag to the
									// newline before the next ELSE IF, ELSE or </IF>.
									int startPos = ifRegions.get(i).end()+1, endPos;
									if (i < ifResults.size()-1) endPos = ifRegions.get(i+1).start()-1;
									else if (elseConditionMet) endPos = lastElseMatch.start()-1; // ELSE
									else endPos = lastEndIfMatch.start()-1; // END IF

									if (startPos < endPos) evalScript = _buffer.substring(startPos, endPos).replaceAll("^(\\r?\\n)+","").replaceAll("(\\r?\\n)+$","");
									else evalScript="";

									break;
								}
							}
	
							// if there wasn't a successful match, then return any negation found (ELSE)
							if (!conditionMet) {
								if (elseConditionMet) {
									int startPos = lastElseMatch.end()+1;
									int endPos = lastEndIfMatch.start()-1;
									if (startPos < endPos) evalScript = _buffer.substring(startPos, endPos).replaceAll("^(\\r?\\n)+","").replaceAll("(\\r?\\n)+$","");
									else evalScript="";
								}
								else evalScript=""; // no match - we still need to remove the matched RegExp group
							}

							int[] posRef = TemplateRenderer.expandRemovalRange(_buffer.toString(), evalScript, offsetMatcher.start(),lastEndIfMatch.end());
							_buffer.replace(posRef[0],posRef[1],evalScript);
							// Resuming at the start of the inserted branch lets nested IF, FOR and
							// script tags inside it be processed on later passes.
							offset=posRef[0];
						}
						else {
							offset=lastEndIfMatch.end();
						}
					}
					else {
						offset=offsetMatcher.end();
					}
				}
				// for(each <var> = [<expression>])
				else if (offsetMatcher.group(3) != null) {
					// we try to find the first matching END IF/FOR
					int nestedIfs=1;
	
					Matcher nestedOffsetMatcher=null;
					// Only FOR/END FOR pairs are counted, starting just inside the FOR tag. IF
					// blocks inside the body do not affect the depth.
					for (nestedOffsetMatcher=forOrEndPattern.matcher(_buffer),nestedOffsetMatcher.region(offsetMatcher.start(3)+1,_buffer.length()); nestedIfs > 0 && nestedOffsetMatcher.find(); nestedIfs+=((nestedOffsetMatcher.group(1) != null)?+1:-1));

					// break out of loop if we've exhausted all our IF/END IF pairs
					if (nestedIfs <= 0) {
						StringBuilder strBuffer = new StringBuilder(offsetMatcher.group(5));
	
						Matcher tmpMatcher=angleVariablePattern.matcher(strBuffer);
						Matcher placeholderMatcher=bracePlaceholderPattern.matcher(strBuffer);
						if (tmpMatcher.find() || placeholderMatcher.find()) {
							offset=nestedOffsetMatcher.end();
							TemplateRenderer.reportError(_data, _tableRow, "106", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException("null invalid syntax detected"));
							continue;
						}
	
						tmpMatcher=phpBlockPattern.matcher(strBuffer);
						Matcher phpEchoMatcher=phpEchoPattern.matcher(strBuffer);
						// Up to two tags in the list expression are evaluated in place, a script
						// block before an echo tag on each pass. Any tag still left is reported
						// below.
						for (int c=0; c < 2; c++) {
							if (tmpMatcher.find(0)) evalBlock(_data,_engine,strBuffer,tmpMatcher,0,_tableRow);
							else if (phpEchoMatcher.find(0)) evalScriptTag(_data,_engine,compiledScript,strBuffer,phpEchoMatcher,0,_tableRow);
						}
						if (tmpMatcher.find(0) || phpEchoMatcher.find(0)) { // if we still have a script/echo tag, then the user is trying to recurse so we just bail out
							offset=nestedOffsetMatcher.end();
							TemplateRenderer.reportError(_data, _tableRow, "106", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException("null invalid syntax detected"));
							continue;
						}
	
						StringBuilder blockBuffer = new StringBuilder();
						int startPos = offsetMatcher.end()+1, endPos = nestedOffsetMatcher.start()-1;
						if (startPos < endPos) evalScript = _buffer.substring(startPos, endPos).replaceAll("^(\\r?\\n)+","").replaceAll("(\\r?\\n)+$","");
						else evalScript="";
	
						if ((tmpMatcher=forRangePattern.matcher(strBuffer)).find()) {
							String startValue=tmpMatcher.group(1), endValue=tmpMatcher.group(2), stepValue=tmpMatcher.group(3);
							int step = 0;
	
							// if specified as a string surrounded by single/double quotes, then strip that from the numeric value to repeat
							if ((tmpMatcher = quotedStringPattern.matcher(startValue)).find()) startValue=tmpMatcher.group(2);
							tmpMatcher.reset(endValue); if (tmpMatcher.find()) endValue=tmpMatcher.group(2);
							try {
								if (stepValue != null) {
									tmpMatcher.reset(stepValue); if (tmpMatcher.find()) {
										stepValue=tmpMatcher.group(2);
									}
									step = Integer.parseInt(stepValue);
								}
							}
							catch (Exception _ex) {
								TemplateRenderer.reportError(_data, _tableRow, "105", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". Error: Invalid FOR step provided - must be a number"));
								offset=nestedOffsetMatcher.end();
								continue;
							}
	
							try {
								int i=Integer.parseInt(startValue), max=Integer.parseInt(endValue);
								if (max < i) {
									// With no STEP a descending range counts down by one. An
									// explicit STEP must then be negative.
									if (stepValue == null) step=-1;
									if (step >= 0) {
										TemplateRenderer.reportError(_data, _tableRow, "105", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". Error: Invalid FOR step provided - must be a negative number"));
										offset=nestedOffsetMatcher.end();
										continue;
									}
									else if ((i-max)/Math.abs(step) > forIterationLimit) {
										TemplateRenderer.reportError(_data, _tableRow, "105", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". Error: FOR iteration count exceeds "+forIterationLimit));
										offset=nestedOffsetMatcher.end();
										continue;
									}
	
									while (i >= max) {
										// Each {{var}} in the body, matched case-insensitively
										// with optional inner spaces, becomes the current number.
										// Copies are joined by newlines.
										blockBuffer.append(new StringBuilder(evalScript.replaceAll("(?i)\\{\\{\\s*"+Pattern.quote(offsetMatcher.group(4))+"\\s*\\}\\}", String.valueOf(i))+((i>max)?"\n":"")));
										i+=step;
									}
								}
								else {
									if (stepValue == null) step=1;
									if (step <= 0) {
										TemplateRenderer.reportError(_data, _tableRow, "105", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". Error: Invalid FOR step provided - must be a positive number"));
										offset=nestedOffsetMatcher.end();
										continue;
									}
									else if ((max-i)/step > forIterationLimit) {
										TemplateRenderer.reportError(_data, _tableRow, "105", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". Error: FOR iteration count exceeds "+forIterationLimit));
										offset=nestedOffsetMatcher.end();
										continue;
									}
	
									while (i <= max) {
										blockBuffer.append(new StringBuilder(evalScript.replaceAll("(?i)\\{\\{\\s*"+Pattern.quote(offsetMatcher.group(4))+"\\s*\\}\\}", String.valueOf(i))+((i<max)?"\n":"")));
										i+=step;
									}
								}
							}
							catch (Exception _ex1) {
								// when converting to an integer, might fail with an exception - so we try to see if these are individual characters
								if (startValue.length() == 1 && endValue.length() == 1) {
									char i=startValue.charAt(0), max=endValue.charAt(0);
									if (max < i) {
										if (i-max > forIterationLimit) {
											TemplateRenderer.reportError(_data, _tableRow, "105", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". Error: FOR iteration count exceeds "+forIterationLimit));
											offset=nestedOffsetMatcher.end();
											continue;
										}
										// The leading backslash makes replaceAll insert the
										// character literally, so a '$' or '\' bound is not read
										// as a group reference.
										for (i=startValue.charAt(0); i >= endValue.charAt(0); i--) blockBuffer.append(new StringBuilder(evalScript.replaceAll("(?i)\\{\\{\\s*"+Pattern.quote(offsetMatcher.group(4))+"\\s*\\}\\}", "\\"+String.valueOf(i))+((i>max)?"\n":"")));
									}
									else {
										if (max-i > forIterationLimit) {
											TemplateRenderer.reportError(_data, _tableRow, "105", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". Error: FOR iteration count exceeds "+forIterationLimit));
											offset=nestedOffsetMatcher.end();
											continue;
										}
										for (i=startValue.charAt(0); i <= endValue.charAt(0); i++) blockBuffer.append(new StringBuilder(evalScript.replaceAll("(?i)\\{\\{\\s*"+Pattern.quote(offsetMatcher.group(4))+"\\s*\\}\\}", "\\"+String.valueOf(i))+((i<max)?"\n":"")));
									}
								}
								else {
									TemplateRenderer.reportError(_data, _tableRow, "104", _buffer.substring(offsetMatcher.start(3),offsetMatcher.end(3))+"\n"+_buffer.substring(nestedOffsetMatcher.start(4),nestedOffsetMatcher.end(4)), new ScriptException(". SyntaxError: '" + startValue + "' or '" + endValue + "' are not single characters."));
									offset=nestedOffsetMatcher.end();
									continue;
								}
							}
						}
						else {
							// The list splits on commas. Empty items are skipped and quoted items
							// lose their quotes, so [red, 'dark blue'] yields two copies.
							String[] csvArr = strBuffer.toString().trim().split("\\s*,\\s*");
							for (int i=0; i < csvArr.length; i++) {
								// if specified as a string surrounded by single/double quotes, then add to array without quotes
								if (csvArr[i].length() > 0) {
									if ((tmpMatcher = quotedStringPattern.matcher(csvArr[i])).find()) csvArr[i] = tmpMatcher.group(2);
									blockBuffer.append(new StringBuilder(evalScript.replaceAll("(?i)\\{\\{\\s*"+Pattern.quote(offsetMatcher.group(4))+"\\s*\\}\\}", Matcher.quoteReplacement(csvArr[i]))+((i<csvArr.length-1)?"\n":"")));
								}
							}
						}
	
						// update the offsetMatcher
						int[] posRef = TemplateRenderer.expandRemovalRange(_buffer.toString(), blockBuffer.toString(), offsetMatcher.start(), nestedOffsetMatcher.end());
						_buffer.replace(posRef[0],posRef[1],blockBuffer.toString());
						offset=posRef[0];
					}
					else {
						offset=offsetMatcher.end();
					}
				}
				// else if script tag <?= ... ?> detected
				else if (offsetMatcher.group(6) != null) {
					// An echo body holding another "<?" is reported as nesting. Otherwise the tag
					// is evaluated and scanning resumes after its output, so echo output is never
					// scanned for tags.
					if (!scriptTagPattern.matcher(offsetMatcher.group(7)).find()) {
						Matcher tmpMatcher=angleVariablePattern.matcher(offsetMatcher.group(0));
						Matcher placeholderMatcher=bracePlaceholderPattern.matcher(offsetMatcher.group(0));
						if (tmpMatcher.find() || placeholderMatcher.find()) {
							offset=offsetMatcher.end();
							TemplateRenderer.reportError(_data, _tableRow, "108", offsetMatcher.group(0), new ScriptException("null invalid syntax detected"));
						}
						else {
							// evaluate the script tag
							offset=TemplateRenderer.evalScriptTag(_data,_engine,compiledScript,_buffer,offsetMatcher,5,_tableRow);
						}
					}
					else {
						offset=offsetMatcher.end();
						TemplateRenderer.reportError(_data, _tableRow, "110", offsetMatcher.group(0), new ScriptException("null nested script blocks are not supported"));
					}
				}
				// else if block <? ... ?> detected
				else if (offsetMatcher.group(9) != null) {
					// Same rule for script blocks: a nested "<?" is reported, and the output of an
					// evaluated block is not rescanned.
					if (!scriptTagPattern.matcher(offsetMatcher.group(10)).find()) {
						Matcher tmpMatcher=angleVariablePattern.matcher(offsetMatcher.group(0));
						Matcher placeholderMatcher=bracePlaceholderPattern.matcher(offsetMatcher.group(0));
						if (tmpMatcher.find() || placeholderMatcher.find()) {
							offset=offsetMatcher.end();
							TemplateRenderer.reportError(_data, _tableRow, "107", offsetMatcher.group(0), new ScriptException("null invalid syntax detected"));
						}
						else {
							// evaluate the script block
							offset=this.evalBlock(_data,_engine,_buffer,offsetMatcher,8,_tableRow);
						}
					}
					else {
						offset=offsetMatcher.end();
						TemplateRenderer.reportError(_data, _tableRow, "109", offsetMatcher.group(0), new ScriptException("null nested script blocks are not supported"));
					}
				}
			}
		}
		catch (Throwable _ex) {
			// Every failure, including a checked ScriptException and the dirty-flag abort, leaves
			// this method unchanged through rethrow.
			throw rethrow(_ex);
		}

		return;
	}

	/* Method: evalBlock()
	 * Executes the <? ... ?> block.
	 *
	 * Parameters:
	 * data - A <TemplateData> instance.
	 * engine - A <ScriptEngine> instance.
	 * buffer - The primary <StringBuilder> instance.
	 * matcher - A <Pattern.Matcher> instance containing matched data.
	 * groupOffset - The matching group offset we need to replace.
	 * record - The table record data we're rendering.
	 *
	 * Returns:
	 * Returns the new offset following the replacement of the script block.
	 *
	 * See Also:
	 * <TemplateRenderer.evalScriptTag()>, <TemplateRenderer.expandHeredocs()>
	 */
	private int evalBlock(TemplateData _data, ScriptEngine _engine, StringBuilder _buffer, Matcher _matcher, int _groupOffset, int _record) {
		// On failure the block stays in the buffer and scanning resumes after it.
		int newOffset = _matcher.end();

		try {
			// Heredocs are rewritten as string literals before the script runs.
			StringBuilder blockBuffer = this.expandHeredocs(_matcher.group(_groupOffset+2));
			// Loops written as for(...) {, while(...) { or do {, with the keyword first on its
			// line, get _yield(); inserted after the last '{' on that line. Other loop layouts get
			// nothing.
			Matcher tmpMatcher = Pattern.compile("^\\s*(?:for[ (].+|while[ (].+|do\\s*)\\{", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(blockBuffer);
			blockBuffer.replace(0, blockBuffer.length(), tmpMatcher.replaceAll("$0 _yield();"));
			// _poutput is reset so only this block's print/println output replaces the block.
			_engine.eval("_poutput = \"\";" + blockBuffer.toString());
			blockBuffer = new StringBuilder((String)_engine.get("_poutput")); // stdout from print()/println() statements

			// An empty output lets expandRemovalRange also drop one newline when the block stood
			// on its own line.
			int[] posRef = TemplateRenderer.expandRemovalRange(_buffer.toString(),blockBuffer.toString(), _matcher.start(), _matcher.end());
			_buffer.replace(posRef[0], posRef[1], blockBuffer.toString());

			// now add the length of the block we've just appended
			newOffset = posRef[0] + blockBuffer.length();
		}
		catch (Exception ex) {
			// if an error occured, just report it and move on
			TemplateRenderer.reportError(_data, _record, "102", _matcher.group(0), ex);
		}

		return newOffset;
	}

	/* Method: evalScriptTag()
	 * Executes the <?= ... ?> script tag block.
	 *
	 * Parameters:
	 * compiledScript - A <javax.script.CompiledScript> instance representing our <javax.script.Compilable> <javax.script.ScriptEngine>
	 * engine - A <ScriptEngine> instance.
	 * buffer - The primary <StringBuilder> instance.
	 * matcher - A <Pattern.Matcher> instance containing matched data.
	 * groupOffset - The matching group offset we need to replace.
	 * record - The table record data we're rendering.
	 *
	 * Returns:
	 * Returns the new offset following the replacement of the script block.
	 *
	 * See Also:
	 * <TemplateRenderer.evalBlock()>
	 */
	private static int evalScriptTag(TemplateData _data, ScriptEngine _engine, CompiledScript _compiledScript, StringBuilder _buffer, Matcher _matcher, int _groupOffset, int _record) {
		// On failure the tag stays in place and scanning resumes after it.
		int newOffset = _matcher.end();

		try {
			// An expression that yields undefined prints the text "undefined", because print
			// concatenates onto a string.
			_engine.put("_x",_matcher.group(_groupOffset+2));
			_compiledScript.eval();
			String blockBuffer = (String)_engine.get("_poutput"); // output put on stack via println() statement
			// Unlike evalBlock, the tag is replaced exactly, with no newline removed around it.
			_buffer.replace(_matcher.start(),_matcher.end(),blockBuffer);

			// now add the length of the block we've just appended
			newOffset = _matcher.start() + blockBuffer.length();
		}
		catch (Exception ex) {
			TemplateRenderer.reportError(_data, _record, "103", _matcher.group(0), ex);
		}

		return newOffset;
	}

	/* Method: createScriptEngine()
	 * Creates a scripting engine instance for use with template replacement.
	 *
	 * Parameters:
	 * data - The TemplateData instance we're creating a ScriptEngine for.
	 * mutations - A LinkedHashMap containing any output mutations to use.
	 * output - A string buffer to append output to.
	 * table - The tabular data in data.rows ([0][0] is the header row).
	 * tableRowNum - The table row we're rendering.
	 * records - The number of records.
	 * dnsClient - The DNS Client instance we want to pass.
	 * httpClient - The HTTP client we want to pass.
	 *
	 * Returns:
	 * The <ScriptEngine> instance created.
	 */
	public static ScriptEngine createScriptEngine(TemplateData _data, LinkedHashMap _mutations, StringBuilder _output, String[][] _table, int _tableRowNum, int _records, DnsLookup _dnsClient, CurlClient _httpClient) throws ScriptException {
		ScriptEngine _engine = _data.scriptManager.getEngineByName("JavaScript");
		
		ScriptContext context = new SimpleScriptContext();
		Bindings engineScope = _engine.createBindings();
		// Each engine gets its own context, whose engine scope starts with the entries of the
		// manager's global bindings.
		engineScope.putAll(_data.scriptManager.getBindings());
		context.setBindings(engineScope, ScriptContext.ENGINE_SCOPE);
		_engine.setContext(context);

		// concatenate the section headers, delimited by a double pipe
		StringBuilder sectionString = new StringBuilder();
		if (_data.headers != null) for (String sectionName : _data.headers) sectionString.append(((sectionString.length() > 0) ? "||" : "") + sectionName);

		_engine.put("_data", _table);
		_engine.put("_output",_output);
		_engine.put("_mutations",_mutations);
		_engine.put("_dns",_dnsClient);
		_engine.put("_http",_httpClient);
		_engine.put("_groups",sectionString.toString());

		String renderScript = "obmelio.row = " + _tableRowNum + ";";
		renderScript += "obmelio.rows = " + _records + ";";
		renderScript += "obmelio.output = _output;";
		renderScript += "obmelio.data = _data;";
		renderScript += "obmelio.mutations = _mutations;";
		renderScript += "obmelio.dns = _dns;";
		renderScript += "obmelio.http = _http;";
		// obmelio, with its first() and last() functions, must already be reachable from those
		// bindings, or eval throws ScriptException.
		renderScript += "obmelio.group_start = obmelio.first(_groups);";
		renderScript += "obmelio.group_end = obmelio.last(_groups);";
		renderScript += "var _poutput = \"\";";
		// print and println only append to _poutput, which evalBlock and the echo script reset
		// before each run.
		renderScript += "function print(t) { _poutput += t }";
		renderScript += "function println(t) { _poutput += t + \"\\n\" }";

		_engine.eval(renderScript);

		return _engine;
	}

	/* Method: substituteHeaders()
	 * Substitutes any data headers included in <<...>> in the text.
	 *
	 * Parameters:
	 * data - The <TemplateData> instance to substitute headers for.
	 * buffer - The text body to substitute headers for.
	 * table - The tabular data in data.rows ([0][0] is the header row).
	 * tableRowNum - The table row number we're rendering.
	 */
	public final void substituteHeaders(TemplateData _data,StringBuilder _buffer,String[][] _table,int _tableRowNum) {
		HashMap<String,String> rowMap = new HashMap<String,String>();
		// Lookups use the upper-cased name, so header cells must be upper case, as filterRows
		// produces. Rows must be at least as wide as the header, which filterRows pads them to.
		// With duplicate headers the last column wins.
		for (int i=0; i < _table[0].length; i++) rowMap.put(_table[0][i],_table[_tableRowNum][i]);

		Matcher dataMatcher;
		int offset = 0;
		while ((offset=(dataMatcher=angleVariablePattern.matcher(_buffer)).find(offset) ? dataMatcher.start() : -1) >= 0) {
			String headerName = dataMatcher.group(1).toUpperCase();

			if (rowMap.containsKey(headerName)) {
				String tmpStr = rowMap.get(headerName);
				_buffer.replace(dataMatcher.start(),dataMatcher.end(),tmpStr);
				// The offset moves past the inserted value, so a value holding <<...>> is not
				// substituted again.
				offset = dataMatcher.start()+tmpStr.length();
			}
			else {
				// record the unknown header name
				_data.unknownNames.add(headerName);
				// Unknown names stay in the text unchanged.
				offset = dataMatcher.end();
			}
		}

		return;
	}

	/* Method: filterRows()
	 * Filters CSV rows to exclude data not matching the filter criteria.
	 *
	 * Parameters:
	 * data - The TemplateData instance to process the filter criteria for.
	 *
	 * Returns:
	 * A two dimensional array containing the filtered data.
	 */
	public final String[][] filterRows(TemplateData _data) {
		StringBuilder filterCriteria = new StringBuilder(((_data.variables.containsKey("~FILTER")) ? _data.variables.get("~FILTER") : ""));

		// strip off any comments
		int pos = 0;
		for (Matcher commentMatcher = commentPattern.matcher(filterCriteria); commentMatcher.find(pos);) {
			if (commentMatcher.group(1).matches("^##(?!#).*")) {
				// drop the first '#' of an escaped '##'
				filterCriteria.replace(commentMatcher.start(1),commentMatcher.start(1)+1, "");
				pos = commentMatcher.end() - 1;
			}
			else {
				int[] posRef = TemplateRenderer.expandRemovalRange(filterCriteria.toString(),"",commentMatcher.start(),commentMatcher.end());
				filterCriteria.replace(posRef[0],posRef[1],"");
				pos = posRef[0];
			}
		}

		String[][] _table = _data.rows;

		// Column names are matched case-insensitively.
		TreeMap<String,Integer> headerMap = new TreeMap<String,Integer>(String.CASE_INSENSITIVE_ORDER);
		for (int i=0; i < _table[0].length; i++) headerMap.put(_table[0][i].toUpperCase(),i);

		ArrayList<Integer> excludedIndices = new ArrayList<Integer>();
		ArrayList<Integer[]> sortedIndices = new ArrayList<Integer[]>();

		if (Pattern.compile("\\S+").matcher(filterCriteria.toString()).find()) {
			boolean wasSorted=false;
			// [^!=] stops a filter on a column named SORT, such as SORT == x, from being read as a
			// sort line.
			Pattern sortOrderPattern = Pattern.compile("^SORT\\s+([^!=].*)",Pattern.CASE_INSENSITIVE);
			Pattern orderPattern = Pattern.compile("(\\S+.*?)\\s+(ASC|DESC)$",Pattern.CASE_INSENSITIVE);

			for (String criteria : filterCriteria.toString().split("\r?\n")) {
				if (criteria.trim().length() > 0) {
					Matcher sortOrderMatcher = sortOrderPattern.matcher(criteria.trim());

					if (sortOrderMatcher.find()) {
						if (wasSorted == false) {
							String[] criteriaArray = sortOrderMatcher.group(1).trim().split("\\s*,\\s*");
	
							Matcher orderMatcher;
							wasSorted = true;
							for (int i=0; i < criteriaArray.length; i++) {

								Integer sortDesc=0;
								if ((orderMatcher = orderPattern.matcher(criteriaArray[i])).find()) {
									criteriaArray[i] = orderMatcher.group(1);
									if (orderMatcher.group(2).equalsIgnoreCase("DESC")) sortDesc=1;
								}

								// One unknown column discards the whole SORT list.
								if (!headerMap.containsKey(criteriaArray[i])) {
									addError(_data, 0, "ERROR: Ignoring sort by criteria '"+ sortOrderMatcher.group(1).trim() +"' as header field '"+ criteriaArray[i] +"' doesn't exist");
									sortedIndices.clear();
									break;
								}
								else {
									sortedIndices.add(new Integer[] {headerMap.get(criteriaArray[i]), sortDesc});
								}
							}
						}
						else {
							addError(_data, 0, "ERROR: Ignoring multiple sort by criteria '"+ sortOrderMatcher.group(1).trim() +"' - using previous");
							continue;
						}
					}
					else {
						// Comma-separated criteria on one line are alternatives: a row stays if
						// any one holds. Each line removes further rows, so separate lines combine
						// as AND.
						String[] criteriaArray = criteria.split("\\s*,\\s*");
	
						String[] headerArray = new String[criteriaArray.length];
						String[] operatorArray = new String[criteriaArray.length];
						Pattern[] regexPatternArray = new Pattern[criteriaArray.length];
						String[] targetArray = new String[criteriaArray.length];

						boolean criteriaValid=true;
						int criteriaGroup=0;
						for (int i=0; i < criteriaArray.length; i++) {
							Matcher filterMatcher = this.filterPattern.matcher(criteriaArray[i]);
							if (filterMatcher.find()) {
								if (!headerMap.containsKey(filterMatcher.group(1)) && !filterMatcher.group(1).equalsIgnoreCase("~GROUP")) {
									addError(_data, 0, "ERROR: Ignoring filter criteria '"+ criteria.trim() +"' as header field '"+ filterMatcher.group(1) +"' doesn't exist");
									criteriaValid = false;
									break;
								}
								else if (filterMatcher.group(2).equals("=~") || filterMatcher.group(2).equals("!~")) {
									if (filterMatcher.group(3).length() <= 0) {
                                                                                addError(_data, 0, "ERROR: Ignoring filter criteria '"+ criteria.trim() +"' as no regular expression specified");
                                                                                criteriaValid = false;
                                                                                break;
									}
									else try {
										regexPatternArray[i] = Pattern.compile(filterMatcher.group(3),Pattern.CASE_INSENSITIVE);
									}
									catch (PatternSyntaxException ex) {
										addError(_data, 0, "ERROR: Ignoring filter criteria '"+ criteria.trim() +"' as '"+ filterMatcher.group(3) +"' is an invalid regular expression");
										criteriaValid = false;
										break;
									}
								}
	
								if (filterMatcher.group(1).equalsIgnoreCase("~GROUP")) criteriaGroup++;
								else {
									headerArray[i] = filterMatcher.group(1);
									operatorArray[i] = filterMatcher.group(2);
									targetArray[i] = filterMatcher.group(3);
								}
							}
							else {
								addError(_data, 0, "ERROR: Ignoring filter criteria '"+ criteria.trim() +"' as the syntax is invalid");
								criteriaValid = false;
								break;
							}
						}
	
						// ~GROUP criteria are kept for the grouped output, the rest filter the table rows
						if (criteriaGroup > 0) {
							if (criteriaGroup != criteriaArray.length) addError(_data, 0, "ERROR: Ignoring filter criteria '"+ criteria.trim() +"' as you can't mix header fields with '~GROUP' syntax");
							else _data.groupFilters.add( criteria.trim() );
						}
						else if (criteriaValid && _table.length-excludedIndices.size() > 1) {
							for (int j=1; j < _table.length; j++) {
								if (!excludedIndices.contains(j)) {
									boolean inTable=false;
									for (int i=0; i < headerArray.length; i++) {
										int idx = headerMap.get(headerArray[i]);
										// Cells missing from a short row compare as "".
										String cellContents = (idx < _table[j].length) ? _table[j][idx] : "";
	
										if (operatorArray[i].equals("=~")) {
											if (regexPatternArray[i].matcher(cellContents).find()) {
												inTable = true;
												break;
											}
										}
										else if (operatorArray[i].equals("!~")) {
											if (!regexPatternArray[i].matcher(cellContents).find()) {
												inTable = true;
												break;
											}
										}
										else if (operatorArray[i].equals("==")) {
											if (cellContents.equalsIgnoreCase(targetArray[i])) {
												inTable = true;
												break;
											}
										}
										else if (operatorArray[i].equals("!=")) {
											if (!cellContents.equalsIgnoreCase(targetArray[i])) {
												inTable = true;
												break;
											}
										}
									}
	
									if (!inTable) excludedIndices.add(j);
								}
							}
						}
					}
				}
			}
		}

		// null is returned when no data row survives.
		String[][] filteredTable=null;
		int tableLen = _table.length-excludedIndices.size();

		if (tableLen > 1) {
			filteredTable = new String[tableLen][];

			for (int i=0, j=0; j < _table.length; j++) {
				if (!excludedIndices.contains(j)) {
					filteredTable[i++] = (j > 0) ? new String[filteredTable[0].length] : new String[_table[j].length]; // rows take the width of the header row
					for (int k=0; k < filteredTable[0].length; k++) {
						if (k >= _table[j].length) filteredTable[i-1][k] = "";
						else filteredTable[i-1][k] = (j > 0) ? _table[j][k] : _table[j][k].toUpperCase();
					}
				}
			}

			// Sorting starts at index 1 so the header row stays first.
			if (sortedIndices.size() > 0) Arrays.sort(filteredTable,1,filteredTable.length,new RowComparator(this, sortedIndices));
		}

		return filteredTable;
	}

	/* Method: rethrow()
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable _thrown) throws T {
		// The cast to T is erased, so nothing is checked at run time. At the call site T is
		// inferred as RuntimeException, which lets checked throwables leave undeclared. Writing
		// "throw rethrow(...)" tells the compiler the statement never completes normally.
		throw (T) _thrown;
	}
}
