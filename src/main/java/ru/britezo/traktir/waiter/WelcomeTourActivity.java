/*
 * Shows a three-page swipeable welcome tour. onCreate connects a ViewPager to a state pager
 * adapter, attaches a circle page indicator to the same pager, and closes the activity when the
 * exit image is tapped. The adapter gives each page fragment a 1-based section number in its
 * arguments, and the fragment subtracts one to pick its layout from LAYOUTS. WELCOME_PAGES must
 * therefore stay no larger than the length of LAYOUTS.
 */
package ru.britezo.traktir.waiter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class WelcomeTourActivity extends TraktirActivity
{
    /**
     * Page count reported to the pager; the last position, WELCOME_PAGES - 1, becomes section
     * WELCOME_PAGES and indexes LAYOUTS[WELCOME_PAGES - 1].
     */
    private static final int WELCOME_PAGES = 3;
    private static final int LAYOUTS[] =
    { R.layout.fragment_weltour_1, R.layout.fragment_weltour_2, R.layout.fragment_weltour_3 };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_tour);

        // The tour is shown full screen, without the action bar.
        getSupportActionBar().hide();

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        ViewPager mViewPager = (ViewPager) findViewById(R.id.showcasePager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);

        ImageView skipButton = (ImageView) findViewById(R.id.imageExit);
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ends the tour at once, whatever page is showing.
                finish();
            }
        });
    }

    public static class PlaceholderFragment extends Fragment
    {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Shared by all instances and overwritten by every newInstance call, so it holds the
         * number of the most recently created page, not necessarily the one on screen.
         */
        public static int m_currentPosition = 0;

        /**
         * The number goes into the fragment arguments because the framework restores arguments
         * when it re-creates a fragment, and the state adapter may destroy and re-create pages.
         */
        public static PlaceholderFragment newInstance(int sectionNumber)
        {
            m_currentPosition = sectionNumber;
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Public no-argument constructor so the framework can re-create the fragment from saved
         * state.
         */
        public PlaceholderFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
        {
            // Turns the 1-based section back into an array index, e.g. section 1 inflates
            // LAYOUTS[0] and section 3 inflates LAYOUTS[2].
            return inflater.inflate(
                    LAYOUTS[getArguments().getInt(ARG_SECTION_NUMBER) - 1], container, false);
        }
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Pager positions start at 0 and sections at 1, so position 2 becomes section 3.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount()
        {
            return WELCOME_PAGES;
        }

    }
}
