package org.obmelio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.script.ScriptEngineManager;

/* TemplateData holds the data component of a TemplateRenderer. */

public final class TemplateData {
	
	private TemplateRenderer renderer;
	
	String[][] rows;
	String templateText;
	String[] headers;
	public String label;
	String lastError;
	
	public ArrayList<String> groupFilters;
		
	TreeMap<String, String> variables;
	public ScriptEngineManager scriptManager;
	public TreeSet<String> unknownNames;
	public LinkedHashMap<String, StringBuilder> groupOutput;
	public LinkedHashMap<String, TreeSet<Integer>> errors;
	public LinkedHashMap<String, TreeMap<String, StringBuilder>> sections;
	
	public double scale;
	
	public boolean enabled, dirty, skipRow;
	
	public TemplateData(TemplateRenderer rendererReference) {
		renderer = rendererReference;
		rows = null;
		templateText = null;
		headers = null;
		groupFilters = new ArrayList<>();
		scriptManager = new ScriptEngineManager();
		unknownNames = new TreeSet<>();
		groupOutput = new LinkedHashMap<>(); 
		errors = new LinkedHashMap<>();
		sections = new LinkedHashMap<>();
		scale = 0;
		enabled = true;
		dirty = false;
		label = lastError = null;
		skipRow = false;

		variables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * This method performs individual template parsing.
	 * @return a StringBuilder object containing the rendered template document.
	 */
	public final StringBuilder render() {
		// Get the prepared template text.
		StringBuilder sb = renderer.stripComments(templateText);
		
		// Add the header and footer variables, if they exist.
		if (variables.containsKey("~HEADER")) sb.insert(0, "%{~HEADER}%\n");
		if (variables.containsKey("~FOOTER")) sb.append("\n%{~FOOTER}%");
		
		StringBuilder expanded;

		Matcher matcher = renderer.inlineExpressionPattern.matcher(sb);
		for (int start = 0; matcher.find(start);) {
			if (variables.containsKey(matcher.group(1))) {
				expanded = renderer.stripComments(variables.get(matcher.group(1)));
				String expression = (matcher.group(2) == null ? "" : matcher.group(2));
				Matcher quotedMatcher = renderer.quotedStringPattern.matcher(expression);
				if (quotedMatcher.find()) expression = quotedMatcher.group(2);
				Matcher repMatcher = renderer.emptyPercentPattern.matcher(expanded);
				for (int st = 0; repMatcher.find(st);) {
					expanded.replace(repMatcher.start(), repMatcher.end(), expression);
					st = repMatcher.start() + expression.length();
				}
				
				// Replace the variable reference with its expanded value.
				String replaceString = expanded.toString();
				int[] fullEnd = TemplateRenderer.expandRemovalRange(sb.toString(), replaceString, matcher.start(), matcher.end());
				sb.replace(fullEnd[0], fullEnd[1], replaceString);
				start = fullEnd[0] + replaceString.length();
			} else {
				start = matcher.end();
			}
		}

		return sb;
	}

	
	/** parseInput takes the raw text input and parses it a row at a time.
	 * It stores each data row in a string array element.
	 * @param rawInput the data set.
	 * @throws TemplateException when the input isn't correct. */
	
	public final void parseInput(String rawInput) throws TemplateException {	
		String[] dataRows = rawInput.trim().split("[\\r\\n]+");
		
		// Determine whether the data is comma- or tab-separated.       
		int tabLength = dataRows[0].length() - dataRows[0].replace("\t", "").length();
		int csvLength = dataRows[0].length() - dataRows[0].replace(",", "").length();
		String separator = (tabLength == 0 && csvLength == 0 ? null : (csvLength < tabLength ? "\\t" : ","));
		
	    // Make sure we have a header row and at least one data row.
	    String[] headerNames, splitter;
	    if (dataRows.length > 1) {
	    	headerNames = (separator != null ? dataRows[0].split(separator) : new String[] { dataRows[0] });
	    	
	    	// Verify that there are no duplicate header names (ignoring case) or illegal characters.
	    	HashMap<String, String> dupeHash = new HashMap<>();
	    	for (int n = 0; n < headerNames.length; n++) {
	    		String col = headerNames[n].trim();
	    		if (col.endsWith("**")) {
	    			col = col.substring(0, col.length() - 2);
	    		} else if (col.matches(".+=.+")) {
	    			splitter = col.split("\\s*=\\s*");
	    			col = splitter[0];
	    		}
	    		if (col.length() > 0) {
		    		if (dupeHash.containsKey(col.toUpperCase())) {
			    		rows = null;
			    		throw new TemplateException(renderer, "Duplicate headers aren't permitted");
		    		} else if (col.contains("||")) {
			    		rows = null;
			    		throw new TemplateException(renderer, "Illegal character sequence '||' found within header row");
		    		}
		    		dupeHash.put(col.toUpperCase(), "");
		    	}
	    	}
	    	
	    	// Ready, set, go.  Prepare to loop through all data rows.
	    	ArrayList<String[]> temp = new ArrayList<>();
	    	int colCount, fillRow;
	    	String[] sourceCol, destCol;
	    	for (int r = 0; r < dataRows.length; r++) {
	    		sourceCol = (separator != null ? dataRows[r].split(separator) : new String[] { dataRows[r] });
	    		destCol = new String[headerNames.length];
	    		Arrays.fill(destCol, "");
	    		System.arraycopy(sourceCol, 0, destCol, 0, Math.min(sourceCol.length, destCol.length));
	    		
	    		// Now to perform this row.
		    	String[] currentRow = new String[headerNames.length];
		    	Arrays.fill(currentRow, "");
		    	for (colCount = 0, fillRow = 0; colCount < headerNames.length; colCount++, fillRow++) {
		    		String headerName = headerNames[colCount].trim();
		    		if (headerName.endsWith("**") && r > 0) {
		    			// This header indicates that this data column will have inline expansions.
		    			currentRow[colCount] = TemplateRenderer.expandAlternatives(destCol[fillRow].trim(), (char) 0);
		    			if (currentRow[colCount].equals("{expand overflow}")) {
		    				throw new TemplateException(renderer, "Too many field value expansions resulting in too many permutations");
		    			}
		    		} else if (headerName.endsWith("**") && r == 0) {
		    			// Remove the expansion tag on the header name itself for future lookups.
		    			currentRow[colCount] = destCol[colCount].trim().toUpperCase().substring(0, destCol[colCount].trim().length() - 2);
		    		} else if (headerName.matches(".+=.+")) {
		    			// Handle header assignments of the form name=value; they take no data column.
		    			splitter = headerName.split("\\s*=\\s*", 2);
		    			currentRow[colCount] = (r > 0 ? splitter[1] : splitter[0].toUpperCase());
		    			fillRow--;
		    		} else {
		    			// Not a variable column, pass text through normally.
		    			currentRow[colCount] = (r > 0 ? destCol[fillRow].trim() : destCol[colCount].trim().toUpperCase());
		    		}
		    	}	    	
		    	
		    	ArrayList<String[]> permutationRows = new ArrayList<>();
		    	permutationRows.add(currentRow);
		    	for (int row = 0; row < permutationRows.size(); row++) {
		    		String[] split = permutationRows.get(row);
		    		// Look for expansion rows and then move them to the permutationRows arrayList.
		    		for (int col = 0; col < split.length; col++) {
		    			if (split[col].indexOf((char) 0) != -1) {
		    				// It contains an expansion value.
		    				String[] expSplit = split[col].split("\u0000");
		    				for (String insertVal : expSplit) {
		    					String[] copy = split.clone();
		    					copy[col] = insertVal;
		    					permutationRows.add(copy);
		    				}
		    				permutationRows.remove(row--);
		    				break;
		    			}	    			
		    		}
		    		if (permutationRows.size() >= 20000) {
	    				throw new TemplateException(renderer, "Too many field value expansions resulting in too many data rows");
	    			}		    		
		    	}
		    	temp.addAll(permutationRows);
	    	}
	      
	    	// Convert the ArrayList into a two-dimensional rows array.
	      	rows = temp.toArray(new String[temp.size()][]);
	    } else {
	    	rows = null;
	    	throw new TemplateException(renderer, "The data must have a header row and at least one data row");
	    }
	}
}
