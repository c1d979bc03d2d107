/*
 * Answers whether the active theme is dark and passes theme changes on to registered listeners.
 * The first addListener subscribes one shared handler to the workbench event broker. Each
 * theme-changed event then computes the dark flag once and hands it to every listener.
 */
package gama.ui.application.workbench;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.EventHandler;

/** Tells whether the active workbench theme is a dark one, and who wants to know when it changes. */
public final class ThemeHelper {

	/** Receives the dark flag of the new theme. */
	public interface IThemeListener {
		void themeChanged(boolean dark);
	}

	/** The key under which the workbench keeps its theme engine in the display. */
	private static final String ENGINE = "org.eclipse.e4.ui.css.swt.theme";
	/**
	 * Copy-on-write, so listeners can be added or removed while an event is being dispatched.
	 */
	private static final List<IThemeListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static final EventHandler HANDLER = event -> {
		// Uses the theme carried by the event. Without one it reads the engine of the current
		// display, which gives false off the UI thread.
		final boolean dark = event.getProperty(IThemeEngine.Events.THEME) instanceof final ITheme theme
				? isDark(theme) : isDark();
		LISTENERS.forEach(listener -> listener.themeChanged(dark));
	};
	private static boolean subscribed;

	private ThemeHelper() {}

	public static boolean isDark() {
		final Display display = Display.getCurrent();
		if (display == null) return false;
		return display.getData(ENGINE) instanceof final IThemeEngine engine && isDark(engine.getActiveTheme());
	}

	private static boolean isDark(final ITheme theme) {
		// A theme counts as dark when its id contains "dark"; a null theme counts as light.
		return theme != null && theme.getId().contains("dark");
	}

	public static synchronized void addListener(final IThemeListener listener) {
		// subscribe reports whether it succeeded, so a failed subscription is tried again on the
		// next call instead of being marked done.
		if (!subscribed) {
			subscribed = PlatformUI.getWorkbench().getService(IEventBroker.class)
					.subscribe(IThemeEngine.Events.THEME_CHANGED, HANDLER);
		}
		LISTENERS.add(listener);
	}

	public static void removeListener(final IThemeListener listener) {
		LISTENERS.remove(listener);
	}
}
