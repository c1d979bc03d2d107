/*
 * Extracts a model's imports, and optionally the files it uses, without a full parse. read turns
 * the whole text into a flat list of word, string and one-character symbol tokens, each carrying
 * its line, then scans the words. An import takes the following string and an optional as name; a
 * file-like operator name takes its string argument after an opening parenthesis. Problems such as
 * an import without a path or an unterminated comment go into the diagnostics list instead of
 * stopping the read.
 */
package gaml.compiler.indexer;

import gaml.compiler.resource.GamlResourceServices;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Reads the <code>import "path" [as alias];</code> statements of a model and, on demand, the files that it uses:
 * the string literal first argument of <code>file(...)</code> or of any <code>&lt;word&gt;_file(...)</code>
 * operator. Comments and string literals are skipped.
 */
public final class GamlImportReader {

	/** An import of the model: the imported URI, its alias (null without <code>as</code>) and its line, from 1. */
	public record Import(URI uri, String alias, int line) {}

	/** What a model imports and uses, and the problems met while reading it. */
	public record Result(List<Import> imports, List<String> uses, List<String> diagnostics) {}

	private enum Kind { WORD, STRING, SYMBOL }

	private record Token(Kind kind, String text, int line) {}

	private GamlImportReader() {}

	public static Result read(final URI model, final Reader text, final boolean withResources) throws IOException {
		final List<String> diagnostics = new ArrayList<>();
		final List<Token> tokens = tokens(readAll(text), diagnostics);
		final List<Import> imports = new ArrayList<>();
		final List<String> uses = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			final Token token = tokens.get(i);
			// Only whole words can start a statement, so import inside a string or a comment, or
			// as part of a longer word such as imports, is never matched.
			if (token.kind() != Kind.WORD) { continue; }
			if ("import".equals(token.text())) {
				final Token path = at(tokens, i + 1);
				if (path == null || path.kind() != Kind.STRING) {
					diagnostics.add("Line " + token.line() + ": import without a quoted path");
					continue;
				}
				// Skipping the path token keeps the loop from reading it again; the as and its
				// name are skipped below only when both are present.
				i++;
				String alias = null;
				final Token as = at(tokens, i + 1);
				final Token name = at(tokens, i + 2);
				if (as != null && as.kind() == Kind.WORD && "as".equals(as.text()) && name != null
						&& name.kind() == Kind.WORD) {
					alias = name.text();
					i += 2;
				}
				// A blank path still consumes its tokens but adds no import, so import "" as x;
				// yields only a diagnostic.
				if (path.text().isBlank()) {
					diagnostics.add("Line " + token.line() + ": empty import path");
				} else {
					// For import "../lib/a.gaml" as lib; in platform:/resource/P/models/m.gaml
					// this gives platform:/resource/P/lib/a.gaml with alias lib and the line of
					// the import word.
					imports.add(new Import(resolveImport(model, path.text()), alias, token.line()));
				}
			} else if (withResources && ("file".equals(token.text()) || token.text().endsWith("_file"))) {
				// Only a literal first argument counts: csv_file("data.csv") records data.csv,
				// unresolved, while csv_file(path) or a blank string records nothing.
				final Token open = at(tokens, i + 1);
				final Token argument = at(tokens, i + 2);
				if (open != null && "(".equals(open.text()) && argument != null && argument.kind() == Kind.STRING
						&& !argument.text().isBlank()) {
					uses.add(argument.text());
				}
			}
		}
		return new Result(imports, uses, diagnostics);
	}

	/** The path resolved against the URI of the model, in its properly encoded form. */
	public static URI resolveImport(final URI model, final String path) {
		// Backslashes become slashes so that Windows-style paths resolve, and the true flag has
		// EMF encode characters that are invalid in a URI while leaving escapes already present
		// untouched.
		final URI relative = URI.createURI(path.replace('\\', '/'), true);
		// A relative path is resolved only against an absolute hierarchical model URI; otherwise,
		// or when the path is already absolute, it stays as written.
		final URI resolved = relative.isRelative() && model.isHierarchical() && !model.isRelative()
				? relative.resolve(model) : relative;
		return GamlResourceServices.properlyEncodedURI(resolved);
	}

	private static Token at(final List<Token> tokens, final int index) {
		// Returns null past the end, so lookahead near the last token needs no bounds check in the
		// caller.
		return index < tokens.size() ? tokens.get(index) : null;
	}

	private static String readAll(final Reader reader) throws IOException {
		final StringBuilder sb = new StringBuilder();
		final char[] buffer = new char[8192];
		// The reader is read to its end and is not closed.
		for (int n; (n = reader.read(buffer)) >= 0;) { sb.append(buffer, 0, n); }
		return sb.toString();
	}

	private static List<Token> tokens(final String text, final List<String> diagnostics) {
		final List<Token> tokens = new ArrayList<>();
		int line = 1;
		int i = 0;
		final int n = text.length();
		while (i < n) {
			final char c = text.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
				// The newline that ends the comment is left for the next step, which counts the
				// line.
				while (i < n && text.charAt(i) != '\n') { i++; }
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				final int start = line;
				final int end = text.indexOf("*/", i + 2);
				final int stop = end < 0 ? n : end + 2;
				// Newlines inside the comment are counted so that later tokens keep their true
				// line; an unclosed comment swallows the rest of the text.
				for (int j = i; j < stop; j++) { if (text.charAt(j) == '\n') { line++; } }
				if (end < 0) { diagnostics.add("Line " + start + ": unterminated comment"); }
				i = stop;
			} else if (c == '"' || c == '\'') {
				final int start = line;
				final StringBuilder value = new StringBuilder();
				int j = i + 1;
				while (j < n && text.charAt(j) != c) {
					// A backslash takes the next character literally, so an escaped quote stays
					// inside the string, and an escape such as \n keeps only the n.
					if (text.charAt(j) == '\\' && j + 1 < n) { j++; }
					if (text.charAt(j) == '\n') { line++; }
					value.append(text.charAt(j++));
				}
				if (j >= n) { diagnostics.add("Line " + start + ": unterminated string"); }
				// The token gets the line where the string opened, even when it spans several
				// lines.
				tokens.add(new Token(Kind.STRING, value.toString(), start));
				// For an unterminated string j equals n, so i goes past the end and the loop
				// stops.
				i = j + 1;
			} else if (Character.isJavaIdentifierStart(c)) {
				int j = i + 1;
				while (j < n && Character.isJavaIdentifierPart(text.charAt(j))) { j++; }
				tokens.add(new Token(Kind.WORD, text.substring(i, j), line));
				i = j;
			} else {
				// Any other character, digits included, becomes a one-character symbol, so ( and ;
				// are tokens of their own.
				tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), line));
				i++;
			}
		}
		return tokens;
	}
}
