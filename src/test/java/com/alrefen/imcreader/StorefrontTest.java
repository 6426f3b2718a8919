package com.alrefen.imcreader;

import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {

    @Test
    public void startEndsOnIssuesTabListingTheVisibleIssues() {
        Host host = Host.launch(MainActivity.class, null).settle();
        MainActivity activity = (MainActivity) host.activity();
        assertEquals(MainActivity.ISSUES_TAB, ((TogglableViewPager) activity.findViewById(R.id.fragmentContainer)).getCurrentItem());
        for (String title : new String[] {"Free Sample", "Streaming Edition", "Premium Issue", "Reader Sample"}) {
            assertNotNull(title, host.find(title));
        }
        assertNull(host.find("Archive Special"));
    }
}
