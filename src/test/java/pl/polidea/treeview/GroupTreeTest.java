package pl.polidea.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
 * The group map's tree, built and driven the way GroupMapFragment and GroupTreeAdapter do (until
 * those compile): TreeBuilder fills an InMemoryTreeStateManager, an AbstractRestorableTreeViewAdapter
 * draws it in a TreeViewList, and a click on a group row opens or closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until GlobalApplication compiles
public class GroupTreeTest {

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
            return position;
        }
    }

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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new InMemoryTreeStateManager<>();
        TreeBuilder<String> builder = new TreeBuilder<>(manager);
        // as GroupMapFragment.buildGroupTree: a root, its groups, each group's members, and the
        // group's stored expanded flag applied after each member
        builder.sequentiallyAddNextNode(company, 0, company);
        builder.addRelation(company, dev, dev);
        builder.addRelation(dev, alice, alice);
        manager.collapseChildrenNotNotify(dev);
        builder.addRelation(company, sales, sales);
        builder.addRelation(sales, bob, bob);
        manager.expandDirectChildrenNotNotify(sales);

        adapter = new GroupAdapter(activity, manager);
        list = new TreeViewList(activity, null);
        list.setAdapter(adapter);
        list.setCollapsedDrawable(null);
        list.setExpandedDrawable(null);
        list.setIndentWidth(0);
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
    }

    private View row(String id) {
        int position = manager.getVisibleList().indexOf(id);
        return adapter.getView(position, null, list);
    }

    @Test
    public void clickOnAGroupRowExpandsAndCollapsesIt() {
        assertEquals(Arrays.asList(company, dev, sales, bob), manager.getVisibleList());
        assertEquals(4, adapter.getCount());
        assertEquals("Development", ((TextView) ((ViewGroup) row(dev).findViewById(
                kr.pelvomex.tree_view_list.R.id.treeview_list_item_frame)).getChildAt(0)).getText().toString());

        View devRow = row(dev);
        adapter.handleItemClick(devRow, devRow.getTag());
        assertEquals(Arrays.asList(company, dev, alice, sales, bob), manager.getVisibleList());
        assertEquals(5, adapter.getCount());
        assertTrue(manager.getNodeInfo(dev).isExpanded());

        devRow = row(dev);
        adapter.handleItemClick(devRow, devRow.getTag());
        assertEquals(Arrays.asList(company, dev, sales, bob), manager.getVisibleList());
        assertFalse(manager.getNodeInfo(dev).isExpanded());

        // a recycled row is filled for its new node and tagged with it
        View reused = adapter.getView(manager.getVisibleList().indexOf(sales), devRow, list);
        assertEquals(sales, reused.getTag());
        assertEquals("Sales", ((TextView) ((ViewGroup) reused.findViewById(
                kr.pelvomex.tree_view_list.R.id.treeview_list_item_frame)).getChildAt(0)).getText().toString());
    }

    @Test
    public void listClickOnAMemberRowChangesNothingAndOnAGroupRowClosesIt() {
        int position = manager.getVisibleList().indexOf(bob);
        list.performItemClick(row(bob), position, position);
        assertEquals(Arrays.asList(company, dev, sales, bob), manager.getVisibleList());

        position = manager.getVisibleList().indexOf(sales);
        list.performItemClick(row(sales), position, position);
        assertEquals(Arrays.asList(company, dev, sales), manager.getVisibleList());
    }

    @Test
    public void reopenedGroupShowsItsSubgroupsAsTheyWere() {
        adapter.handleItemClick(row(company), company);
        assertEquals(Arrays.asList(company), manager.getVisibleList());
        adapter.handleItemClick(row(company), company);
        // sales was open and dev closed before: they come back that way
        assertEquals(Arrays.asList(company, dev, sales, bob), manager.getVisibleList());
    }

    @Test
    public void outlineLevelsPlaceNodesAndEqualIdsStaySeparateNodes() {
        InMemoryTreeStateManager<String> outline = new InMemoryTreeStateManager<>();
        TreeBuilder<String> builder = new TreeBuilder<>(outline);
        String member = new String("kim");
        String sameMemberElsewhere = new String("kim");
        builder.sequentiallyAddNextNode("a", 0, "a");
        builder.sequentiallyAddNextNode("a1", 1, "a1");
        builder.sequentiallyAddNextNode(member, 2, "kim");
        builder.sequentiallyAddNextNode("a2", 1, "a2");
        builder.sequentiallyAddNextNode(sameMemberElsewhere, 2, "kim");
        builder.sequentiallyAddNextNode("b", 0, "b");
        assertEquals("a1", outline.getParent(member));
        assertEquals("a2", outline.getParent(sameMemberElsewhere));
        assertNull(outline.getParent("b"));
        assertEquals(6, outline.getVisibleCount());
        try {
            builder.sequentiallyAddNextNode("c", 2, "c");
            throw new AssertionError("a level that skips a step was taken");
        } catch (TreeConfigurationException expected) {
        }
    }
}
