/*
 * Reads the styled attributes once in the constructor into fields, with fallbacks for the
 * indicator drawables, indent, gravity and the two switches. setAdapter accepts only an
 * AbstractTreeViewAdapter, pushes those fields into it through syncAdapter, then installs it. The
 * setters store a new value and sync again, and syncing ends in notifyDataSetChanged so visible
 * rows rebind with the new look. The handle_trackball_press attribute decides whether setAdapter
 * also installs a click listener that toggles the clicked row's node.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import kr.pelvomex.tree_view_list.R;

/**
 * A ListView that shows an AbstractTreeViewAdapter and hands it the look of the tree: indicator
 * drawables, indent, gravity, backgrounds and whether nodes may collapse. These come from the
 * TreeViewList attributes, else from the defaults below.
 */
public class TreeViewList extends ListView {
    private static final int DEFAULT_COLLAPSED_RESOURCE = R.drawable.collapsed;
    private static final int DEFAULT_EXPANDED_RESOURCE = R.drawable.expanded;
    private static final int DEFAULT_INDENT = 0;
    private static final int DEFAULT_GRAVITY = Gravity.LEFT | Gravity.CENTER_VERTICAL;

    private Drawable expandedDrawable;
    private Drawable collapsedDrawable;
    private Drawable rowBackgroundDrawable;
    private Drawable indicatorBackgroundDrawable;
    private int indentWidth;
    private int indicatorGravity;
    private boolean collapsible;
    private boolean handleTrackballPress;
    private AbstractTreeViewAdapter<?> treeAdapter;

    public TreeViewList(final Context context) {
        this(context, null);
    }

    public TreeViewList(final Context context, final AttributeSet attrs) {
        // The same default style is passed to the super constructor and to obtainStyledAttributes,
        // so attributes missing from the XML come from treeViewListStyle before the code defaults
        // apply.
        super(context, attrs, 0, R.style.treeViewListStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TreeViewList, 0,
                R.style.treeViewListStyle);
        expandedDrawable = a.getDrawable(R.styleable.TreeViewList_src_expanded);
        // The bundled drawable is used only when neither the XML nor the style gives one.
        if (expandedDrawable == null) {
            expandedDrawable = context.getResources().getDrawable(DEFAULT_EXPANDED_RESOURCE);
        }
        collapsedDrawable = a.getDrawable(R.styleable.TreeViewList_src_collapsed);
        if (collapsedDrawable == null) {
            collapsedDrawable = context.getResources().getDrawable(DEFAULT_COLLAPSED_RESOURCE);
        }
        // Dimensions are converted to whole pixels; the default 0 means no indentation.
        indentWidth = a.getDimensionPixelSize(R.styleable.TreeViewList_indent_width, DEFAULT_INDENT);
        indicatorGravity = a.getInteger(R.styleable.TreeViewList_indicator_gravity, DEFAULT_GRAVITY);
        // These two have no fallback: null means no background is set.
        indicatorBackgroundDrawable = a.getDrawable(R.styleable.TreeViewList_indicator_background);
        rowBackgroundDrawable = a.getDrawable(R.styleable.TreeViewList_row_background);
        collapsible = a.getBoolean(R.styleable.TreeViewList_collapsible, true);
        handleTrackballPress = a.getBoolean(R.styleable.TreeViewList_handle_trackball_press, true);
        // The TypedArray is returned to the system here and must not be read afterwards.
        a.recycle();
    }

    /**
     * Takes an AbstractTreeViewAdapter; by default a click on a row opens or closes its node.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        // A null adapter fails instanceof as well, so setAdapter(null) throws.
        if (!(adapter instanceof AbstractTreeViewAdapter)) {
            throw new TreeConfigurationException("The adapter is not of AbstractTreeViewAdapter type");
        }
        treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
        // Syncing before super.setAdapter means the first layout already uses the configured look.
        syncAdapter();
        super.setAdapter(treeAdapter);
        if (handleTrackballPress) {
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The node id comes from the row's tag set in getView, not from the position.
                    // AdapterView keeps one item click listener, so setting another one later
                    // replaces this toggle.
                    treeAdapter.handleItemClick(view, view.getTag());
                }
            });
        }
    }

    private void syncAdapter() {
        // Setters may run before any adapter is set; their values are kept in the fields and
        // applied at setAdapter.
        if (treeAdapter == null) {
            return;
        }
        treeAdapter.setCollapsedDrawable(collapsedDrawable);
        treeAdapter.setExpandedDrawable(expandedDrawable);
        treeAdapter.setIndicatorGravity(indicatorGravity);
        treeAdapter.setIndentWidth(indentWidth);
        treeAdapter.setIndicatorBackgroundDrawable(indicatorBackgroundDrawable);
        treeAdapter.setRowBackgroundDrawable(rowBackgroundDrawable);
        treeAdapter.setCollapsible(collapsible);
        // The adapter's setters only store fields; this notification makes the list rebind its
        // rows so they take effect.
        treeAdapter.notifyDataSetChanged();
    }

    public void setExpandedDrawable(final Drawable expandedDrawable) {
        // Takes effect on an installed adapter at once through syncAdapter, otherwise at
        // setAdapter.
        this.expandedDrawable = expandedDrawable;
        syncAdapter();
    }

    public void setCollapsedDrawable(final Drawable collapsedDrawable) {
        this.collapsedDrawable = collapsedDrawable;
        syncAdapter();
    }

    public void setIndentWidth(final int indentWidth) {
        this.indentWidth = indentWidth;
        syncAdapter();
    }
}
