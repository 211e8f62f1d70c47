/*
 * Generates the output in the background: doInBackground builds fresh script bindings from cached
 * compiled libraries, then for each data row (row 0 of dialog.results is the header) copies the
 * once-rendered template, gives it a per-row script engine, substitutes header values, runs blocks
 * and, unless the row set skipRow, applies mutations and files the result under a group. done()
 * then runs on the event thread and reads what that pass left in data (errors, unknownNames,
 * lastError, groupOutput). The bindings must be installed before the row loop, and
 * collectGroupedOutput runs only after it.
 */
package org.obmelio;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Renders the template once per row of the dialog's filtered table off the event thread. done()
 * shows the grouped output in a new tab of the main window and reports the errors on the console.
 */
final class TemplateWorker extends SwingWorker<Void, Void> {

	private GenerateOutputDialog dialog;
	private TFxGUI gui;
	private TemplateData data;

	TemplateWorker(GenerateOutputDialog dialog, TFxGUI gui, TemplateData data) {
		this.dialog = dialog;
		this.gui = gui;
		this.data = data;
	}

	/**
	 * Fresh bindings holding jsPrelude, the bundled scripts and the enabled external libraries,
	 * then jsGlobals. The libraries are compiled once, until JsLibrariesDialog resets the cache.
	 */
	private Bindings libraryBindings() throws Exception {
		ScriptEngine engine = (ScriptEngine) gui.scriptEngine;
		// The compile step runs only while the cache is null; after that every generation reuses
		// the same compiled scripts.
		if (gui.compiledCache == null) {
			// Insertion order is evaluation order: jsPrelude, then the bundled resources in array
			// order, then the enabled external libraries.
			LinkedHashMap<String, CompiledScript> cache = new LinkedHashMap<>();
			cache.put("jsPrelude", ((Compilable) engine).compile(gui.renderer.jsPrelude));
			List<String> names = new ArrayList<>(Arrays.asList(gui.renderer.jsResources));
			for (Object path : gui.savedExternalLibs.keySet()) {
				if (Boolean.TRUE.equals(gui.savedExternalLibs.get(path))) names.add((String) path);
			}
			for (int i = 0; i < names.size(); i++) {
				// Bundled and external names share one list, so the index tells them apart: with
				// two bundled resources and one enabled file, i = 0 and 1 read from the classpath
				// and i = 2 from disk.
				boolean bundled = i < gui.renderer.jsResources.length;
				try (Reader reader = bundled ? new InputStreamReader(TFxGUI.class.getResourceAsStream(names.get(i)), StandardCharsets.UTF_8) : Files.newBufferedReader(Paths.get(names.get(i)))) {
					cache.put(names.get(i), ((Compilable) engine).compile(reader));
				} catch (Exception e) {
					// A library that fails to compile is left out of the cache, and because the
					// cache is then kept, it is not retried on later runs.
					System.out.println("ERROR: JavaScript library '" + names.get(i) + "' failed to load - " + e.getMessage());
				}
			}
			gui.compiledCache = cache;
		}
		// The bindings are new on each run, so variables a previous generation defined don't carry
		// over.
		Bindings bindings = engine.createBindings();
		for (Map.Entry<String, CompiledScript> library : gui.compiledCache.entrySet()) {
			try {
				library.getValue().eval(bindings);
			} catch (Exception e) {
				System.out.println("ERROR: JavaScript library '" + library.getKey() + "' failed to run - " + e.getMessage());
			}
		}
		// jsGlobals runs after the libraries and has no catch, so if it fails, doInBackground ends
		// and done() prints the failure.
		engine.eval(gui.renderer.jsGlobals, bindings);
		return bindings;
	}

	@Override
	protected final Void doInBackground() throws Exception {
		dialog.startTime = System.currentTimeMillis();
		data.label = dialog.nameField.getText().trim().isEmpty() ? "null" : dialog.nameField.getText();
		String[][] table = dialog.results;
		data.scriptManager.setBindings(libraryBindings());
		DnsLookup dns = gui.renderer.openDnsClient(gui.useServerCheck.isSelected() ? gui.serverField.getText() : null);
		CurlClient http = new CurlClient(gui.renderer, data);
		StringBuilder template = data.render();
		LinkedHashMap mutations = new LinkedHashMap();
		List<String> header = Arrays.asList(table[0]);
		// rows leaves out the header: a table of three arrays gives rows = 2 and i runs 1 to 2,
		// and a header-only table skips the loop, so the progress division never divides by zero.
		int rows = table.length - 1;
		for (int i = 1; i <= rows && !isCancelled() && data.enabled; i++) {
			StringBuilder copy = new StringBuilder(template);
			ScriptEngine engine = TemplateRenderer.createScriptEngine(data, mutations, copy, table, i, rows, dns, http);
			gui.renderer.substituteHeaders(data, copy, table, i);
			gui.renderer.renderBlocks(data, engine, copy, i);
			// Resetting the flag keeps the next row from being skipped too; a skipped row still
			// counts toward progress.
			if (data.skipRow) {
				// The row asked to be skipped.
				data.skipRow = false;
			} else {
				TemplateRenderer.applyMutations(data, mutations, copy, i);
				StringJoiner group = new StringJoiner(", ");
				// The group key joins this row's values for the header columns: headers site and
				// host on row LON,a give "LON, a".
				if (data.headers != null) for (String name : data.headers) group.add(table[i][header.indexOf(name)]);
				gui.renderer.extractGroups(data, data.headers == null ? data.label : group.toString(), copy, i);
			}
			setProgress(i * 100 / rows);
		}
		gui.renderer.collectGroupedOutput(data);
		return null;
	}

	@Override
	protected final void done() {
		dialog.dispose();
		if (isCancelled()) {
			System.out.println("[Generation cancelled]");
			gui.mainTabs.setSelectedIndex(gui.previousTabIndex);
			return;
		}
		// get() rethrows, wrapped, what doInBackground threw, which is why the cause is printed.
		try {
			get();
		} catch (Exception e) {
			// The console, selected when generation started, stays in front.
			System.out.println("ERROR: " + (e.getCause() != null ? e.getCause() : e));
			gui.hadError = true;
			return;
		}
		for (Map.Entry<String, TreeSet<Integer>> error : data.errors.entrySet()) {
			// A single row prints "[Row n] " before the message; several print "[Rows " followed
			// by formatRanges of the set.
			TreeSet<Integer> rows = error.getValue();
			// Row 0 alone means the message belongs to no row.
			System.out.println(rows.size() == 1 && rows.first() == 0 ? error.getKey() : "[Row" + (rows.size() > 1 ? "s " : " ") + TemplateRenderer.formatRanges(rows) + "] " + error.getKey());
		}
		for (String name : data.unknownNames) System.out.println("WARNING: Unknown name <<" + name + ">>");
		// The or-assignment keeps an error flag that an earlier generation set.
		gui.hadError |= !data.errors.isEmpty() || data.lastError != null;
		if (data.lastError != null || data.groupOutput.isEmpty()) {
			System.out.println(data.lastError != null ? "[Cancelled \"" + data.label + "\": " + data.lastError + "]" : "[No output for \"" + data.label + "\"]");
			gui.mainTabs.setSelectedIndex(gui.previousTabIndex);
			return;
		}
		JPanel panel = new JPanel();
		dialog.buildOutputPanel(panel);
		for (String group : data.groupOutput.keySet()) dialog.groupCombo.addItem(group);
		dialog.infoLabel.setText(String.format("%d rows, %d groups, %.2f seconds", dialog.results.length - 1, data.groupOutput.size(), (System.currentTimeMillis() - dialog.startTime) / 1000.0));
		gui.mainTabs.addTab(data.label, panel);
		gui.mainTabs.setSelectedComponent(panel);
		gui.outputCount++;
	}
}
