package com.games.checkersfree;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code: Robolectric's built-in shadows keep no tab
 * indicators and no current tab view, which the lobby's screens read. The tab activities are
 * started by Robolectric, since the platform's own embedded start needs a device's system context.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * An empty shadow: no TabSpec method is replaced.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class HostedActivities {
		/**
		 * Started tab activities keyed by tab id. The insertion order is the order they are
		 * destroyed in.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private String current;
		/** The current tab's activity was stopped with its host: resuming restarts it first. */
		private boolean stopped;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Switching tabs pauses the one being left, as the platform does before showing
			// another.
			if (current != null && !current.equals(id)) {
				started.get(current).pause();
			}
			ActivityController<? extends Activity> c = started.get(id);
			// filterEquals compares action, data, type, class and categories, not extras. An
			// intent differing only in extras keeps the running activity.
			if (c != null && !c.getIntent().filterEquals(intent)) {
				// the tabs share one tag: another intent under it replaces the activity, as on a device
				c.pause().stop().destroy();
				c = null;
			}
			if (c == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				c = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
				started.put(id, c);
			} else if (!id.equals(current) || c.get().isFinishing()) {
				c.resume();
			}
			current = id;
			// TabHost shows this window's decor view as the tab content.
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : started.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && !started.get(current).get().isFinishing()) {
				if (stopped) {
					// After a stop, the lifecycle needs onRestart and onStart before onResume.
					started.get(current).restart();
				}
				started.get(current).resume();
			}
			// Cleared even when nothing resumed, so a later resume does not restart a tab that was
			// never stopped.
			stopped = false;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null) {
				started.get(current).pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			if (current != null) {
				started.get(current).stop();
				stopped = true;
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : started.values()) {
				c.destroy();
			}
			// Cleared, so any later start builds fresh activities rather than reusing destroyed
			// ones.
			started.clear();
			current = null;
		}
	}
}
