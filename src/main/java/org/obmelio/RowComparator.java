package org.obmelio;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * RowComparator sorts data rows by one or more columns.
 */
final class RowComparator implements Comparator {
	
	// Template renderer reference.
	private TemplateRenderer renderer;
	
	// Number formatting symbols.
	private DecimalFormatSymbols formatSymbols;
	
	// Decimal and minus sign symbols for number formatting.
	private char decimalSeparator, minusSign;

	// The columns used for sorting.  
	private ArrayList sortColumns;
	
	RowComparator(TemplateRenderer rendererReference, ArrayList sortByColumns) {
		// Create and initialize a new row comparator object.
		renderer = rendererReference;
		// The symbols Double.valueOf reads, whatever the default locale.
		formatSymbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
		decimalSeparator = formatSymbols.getDecimalSeparator();
		minusSign = formatSymbols.getMinusSign();
		sortColumns = sortByColumns;
	}
	
	private boolean isNumeric(String testString) {
		// Tests to see if the string is a valid number.
		boolean decimalFound = false, minusFound = true;
		if (testString.length() == 0) return false;
		for (char ch : testString.toCharArray()) {
			if (!Character.isDigit(ch)) {
				if (!decimalFound && ch == decimalSeparator) decimalFound = true;
				else if (!minusFound || ch != minusSign) return false;
				minusFound = false;
			}
		}
		try {
			// Only what Double.valueOf reads is a number, so "15-1" is text.
			Double.valueOf(testString);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
	
	private int compareRows(String[] stringArray1, String[] stringArray2) {
		// This key method returns a comparison of two string arrays.
		for (int n = 0; n < sortColumns.size(); n++) {
			Integer[] currColumn = (Integer[]) sortColumns.get(n);
			if (!stringArray1[currColumn[0].intValue()].equalsIgnoreCase(stringArray2[currColumn[0].intValue()])) {
				// These values are not equal, so return which is larger or smaller.
				if (currColumn[1].intValue() == 0) {
					// This is an ascending sort.  Check to see if the values are numeric.
					if (isNumeric(stringArray1[currColumn[0].intValue()]) && isNumeric(stringArray2[currColumn[0].intValue()])) {
						// Both values are numeric, so use Double objects for comparison.
						try {
							return (Double.valueOf(stringArray1[currColumn[0].intValue()])).compareTo(Double.valueOf(stringArray2[currColumn[0].intValue()])); 
						} catch (NumberFormatException nfe) {
							// Fall back to the regular string comparison. 
							return stringArray1[currColumn[0].intValue()].compareTo(stringArray2[currColumn[0].intValue()]); 
						}
					} else {
						// At least one of the values is not numeric. Numbers sort before text, and text
						// compares ignoring case, as the equality test above does.
						return isNumeric(stringArray1[currColumn[0].intValue()]) ? -1 : isNumeric(stringArray2[currColumn[0].intValue()]) ? 1 : stringArray1[currColumn[0].intValue()].compareToIgnoreCase(stringArray2[currColumn[0].intValue()]);
					}
				} else {
					// This is a descending sort.  Check to see if the values are numeric.
					if (isNumeric(stringArray2[currColumn[0].intValue()]) && isNumeric(stringArray1[currColumn[0].intValue()])) {
						// Both values are numeric, so use Double objects for comparison.
						try {
							return (Double.valueOf(stringArray2[currColumn[0].intValue()])).compareTo(Double.valueOf(stringArray1[currColumn[0].intValue()])); 
						} catch (NumberFormatException nfe) {
							// Fall back to the regular string comparison. 
							return stringArray2[currColumn[0].intValue()].compareTo(stringArray1[currColumn[0].intValue()]);
						}
					} else {
						// At least one of the values is not numeric. Numbers sort before text, and text
						// compares ignoring case, as the equality test above does.
						return isNumeric(stringArray2[currColumn[0].intValue()]) ? -1 : isNumeric(stringArray1[currColumn[0].intValue()]) ? 1 : stringArray2[currColumn[0].intValue()].compareToIgnoreCase(stringArray1[currColumn[0].intValue()]);
					}					
				}
			}
		}
		// If we end up here, then the rows are equal.
		return 0;
	}
	
	public final int compare(Object o1, Object o2) {
		// Compares two data rows.
		return compareRows((String[]) o1, (String[]) o2);
	}
}
