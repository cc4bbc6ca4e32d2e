/*
 * Checks that the application from the manifest tracks added activities without duplicates, and
 * that onTerminate finishes all of them and empties the list.
 */
package com.belvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentApplicationTest {

	@Test
	public void manifestApplicationFinishesItsActivitiesOnTerminate() {
		AgentApplication app = (AgentApplication) RuntimeEnvironment.getApplication();
		Activity first = Robolectric.buildActivity(Activity.class).create().get();
		Activity second = Robolectric.buildActivity(Activity.class).create().get();
		app.addActivity(first);
		app.addActivity(second);
		// Adding the same activity again adds no second entry, hence size 2.
		app.addActivity(first);
		assertEquals(2, app.activities.size());

		// Termination must finish both activities, not just forget them.
		app.onTerminate();

		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
		assertTrue(app.activities.isEmpty());
	}
}
