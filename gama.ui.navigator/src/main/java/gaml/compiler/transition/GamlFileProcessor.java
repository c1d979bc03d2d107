/*
 * Detects model files whose code still uses a legacy form of the language. needsConversion reads a
 * .gaml or .experiment file as UTF-8, blanks out its comments and string literals, and tests each
 * legacy pattern on what remains. hasFilesToConvert walks a directory tree and stops at the first
 * model file that the predicate it is given accepts.
 */
package gaml.compiler.transition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Tells which model files still hold a legacy form of the language and need a conversion. */
public class GamlFileProcessor {

	/** The legacy forms, looked for outside comments and strings. */
	private static final List<Pattern> LEGACY_FORMS = List.of(
			// Experiments declared with the former "type: gui" facet, now the default.
			Pattern.compile("\\btype\\s*:\\s*gui\\b"));

	/** Whether the file is a model file (.gaml, .experiment) whose text still holds a legacy form. */
	public boolean needsConversion(final Path file) {
		if (!isModel(file) || !Files.isRegularFile(file)) return false;
		final String code;
		try {
			// A file that cannot be read, or is not valid UTF-8, counts as needing no conversion.
			code = withoutCommentsAndStrings(Files.readString(file, StandardCharsets.UTF_8));
		} catch (final IOException e) {
			return false;
		}
		// For example, type : gui in an experiment header matches, while type: "gui" or a
		// commented-out type:gui does not, because those parts became blanks.
		return LEGACY_FORMS.stream().anyMatch(form -> form.matcher(code).find());
	}

	/**
	 * Walks the model files of the container, hidden directories skipped, and answers true at the first that the
	 * predicate accepts.
	 */
	public boolean hasFilesToConvert(final Path container, final Predicate<Path> needsConversion) throws IOException {
		// The visitor is an inner class, so the flag lives in a one-element array that it can
		// write to.
		final boolean[] found = { false };
		Files.walkFileTree(container, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
				// Hidden directories such as .git or .settings are skipped, but the container
				// itself is walked even when its own name starts with a dot.
				return !dir.equals(container) && dir.getFileName().toString().startsWith(".")
						? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
				// The model filter runs before the predicate, so the predicate only ever sees
				// .gaml and .experiment files; TERMINATE ends the walk at the first hit.
				if (isModel(file) && needsConversion.test(file)) {
					found[0] = true;
					return FileVisitResult.TERMINATE;
				}
				return FileVisitResult.CONTINUE;
			}
		});
		return found[0];
	}

	private static boolean isModel(final Path file) {
		final String name = file.getFileName().toString().toLowerCase();
		return name.endsWith(".gaml") || name.endsWith(".experiment");
	}

	/** The code with its comments and string literals replaced by blanks. */
	private static String withoutCommentsAndStrings(final String text) {
		final StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		final int n = text.length();
		while (i < n) {
			final char c = text.charAt(i);
			int end;
			if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
				// A line comment runs up to but not including its newline, which is then copied as
				// ordinary code.
				end = text.indexOf('\n', i);
				end = end < 0 ? n : end;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				end = text.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
			} else if (c == '"' || c == '\'') {
				end = i + 1;
				// A backslash skips the next character, so an escaped quote does not end the
				// literal; an unterminated literal runs to the end of the text.
				while (end < n && text.charAt(end) != c) { end += text.charAt(end) == '\\' ? 2 : 1; }
				end = Math.min(n, end + 1);
			} else {
				sb.append(c);
				i++;
				continue;
			}
			sb.append(' ');
			i = end;
		}
		return sb.toString();
	}
}
