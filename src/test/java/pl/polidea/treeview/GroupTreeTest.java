/*
 * Runs under Robolectric. It builds a tree with a root, two groups, and one member each, where dev
 * starts collapsed and sales expanded, and binds it to a TreeViewList through a minimal adapter.
 * The first test clicks rows through adapter.handleItemClick and reads
 * InMemoryTreeStateManager.getVisibleList to see which nodes show. The second test builds a
 * separate outline from levels alone, with no list. It checks where each node lands, that equal
 * but distinct ids stay apart, and that a level which skips a step is refused.
 */
package pl.polidea.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The tree's branches that the group map rests on beyond its plain open and close (which
 * GroupMapJobsTest drives through the app): a reopened group shows its subgroups as they were, and
 * one member listed in two groups stays two nodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until GlobalApplication compiles
public class GroupTreeTest {

    /**
     * Each row is a plain TextView showing the node id, so the adapter needs no layout resources.
     * The 3 is passed straight to the superclass.
     */
    static class GroupAdapter extends AbstractRestorableTreeViewAdapter<String> {
        GroupAdapter(Activity activity, TreeStateManager<String> manager) {
            super(activity, manager, 3);
        }

        @Override
        public View getNewChildView(TreeNodeInfo<String> info) {
            TextView view = new TextView(getActivity());
            updateView(view, info);
            return view;
        }

        @Override
        public void updateView(View view, TreeNodeInfo<String> info) {
            ((TextView) view).setText(info.getId());
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id, so ids change as nodes open and close.
            return position;
        }
    }

    /**
     * These strings serve as both node id and node data.
     */
    private final String company = "Pelvomex";
    private final String dev = "Development";
    private final String sales = "Sales";
    private final String alice = "Alice";
    private final String bob = "Bob";

    private InMemoryTreeStateManager<String> manager;
    private GroupAdapter adapter;
    private TreeViewList list;

    @Before
    public void buildTree() {
        // setup() takes the activity through its create, start and resume steps, so it can take a
        // content view below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new InMemoryTreeStateManager<>();
        TreeBuilder<String> builder = new TreeBuilder<>(manager);
        // as GroupMapFragment.buildGroupTree: a root, its groups, each group's members, and the
        // group's stored expanded flag applied after each member
        builder.sequentiallyAddNextNode(company, 0, company);
        builder.addRelation(company, dev, dev);
        builder.addRelation(dev, alice, alice);
        // dev is collapsed right after its member is added, so alice starts hidden. Below, sales
        // is expanded, so bob shows.
        manager.collapseChildrenNotNotify(dev);
        builder.addRelation(company, sales, sales);
        builder.addRelation(sales, bob, bob);
        manager.expandDirectChildrenNotNotify(sales);

        adapter = new GroupAdapter(activity, manager);
        list = new TreeViewList(activity, null);
        list.setAdapter(adapter);
        // The indicator images are cleared and the indent set to 0, so rows are built from the
        // TextView alone.
        list.setCollapsedDrawable(null);
        list.setExpandedDrawable(null);
        list.setIndentWidth(0);
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
    }

    /**
     * The position comes from the current visible list, so this works only for an id that is
     * showing, since indexOf returns -1 otherwise. Passing null as the old view makes the adapter
     * build a fresh row.
     */
    private View row(String id) {
        int position = manager.getVisibleList().indexOf(id);
        return adapter.getView(position, null, list);
    }

    @Test
    public void reopenedGroupShowsItsSubgroupsAsTheyWere() {
        // The root starts open, so this first click closes it and hides everything below.
        adapter.handleItemClick(row(company), company);
        assertEquals(Arrays.asList(company), manager.getVisibleList());
        // The second click reopens the root.
        adapter.handleItemClick(row(company), company);
        // sales was open and dev closed before: they come back that way
        assertEquals(Arrays.asList(company, dev, sales, bob), manager.getVisibleList());
    }

    @Test
    public void outlineLevelsPlaceNodesAndEqualIdsStaySeparateNodes() {
        InMemoryTreeStateManager<String> outline = new InMemoryTreeStateManager<>();
        TreeBuilder<String> builder = new TreeBuilder<>(outline);
        // new String gives two separate objects with equal text. The getParent checks below tell
        // them apart, which shows that the manager keys nodes by the object, not by its text.
        String member = new String("kim");
        String sameMemberElsewhere = new String("kim");
        // Worked through the levels: a at 0 is a root; a1 at 1 goes under a; kim at 2 goes under
        // a1; a2 at 1 goes back under a; the second kim goes under a2; b at 0 starts a new root.
        builder.sequentiallyAddNextNode("a", 0, "a");
        builder.sequentiallyAddNextNode("a1", 1, "a1");
        builder.sequentiallyAddNextNode(member, 2, "kim");
        builder.sequentiallyAddNextNode("a2", 1, "a2");
        builder.sequentiallyAddNextNode(sameMemberElsewhere, 2, "kim");
        builder.sequentiallyAddNextNode("b", 0, "b");
        assertEquals("a1", outline.getParent(member));
        assertEquals("a2", outline.getParent(sameMemberElsewhere));
        assertNull(outline.getParent("b"));
        // All six nodes count as visible, so nodes added this way start open.
        assertEquals(6, outline.getVisibleCount());
        try {
            // After b at level 0, level 2 skips level 1, so the builder must throw
            // TreeConfigurationException. If it does not, the AssertionError below fails the test.
            builder.sequentiallyAddNextNode("c", 2, "c");
            throw new AssertionError("a level that skips a step was taken");
        } catch (TreeConfigurationException expected) {
        }
    }
}
