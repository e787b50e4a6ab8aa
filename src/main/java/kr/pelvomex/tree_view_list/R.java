package kr.pelvomex.tree_view_list;

public final class R {

    private R() {}

    public static final class styleable {
        public static final int TreeViewList_collapsible = 0;
        public static final int TreeViewList_handle_trackball_press = 1;
        public static final int TreeViewList_indent_width = 2;
        public static final int TreeViewList_indicator_background = 3;
        public static final int TreeViewList_indicator_gravity = 4;
        public static final int TreeViewList_row_background = 5;
        public static final int TreeViewList_src_collapsed = 6;
        public static final int TreeViewList_src_expanded = 7;
        public static final int[] TreeViewList = {
            2130903120, 2130903195, 2130903229, 2130903231,
            2130903232, 2130903282, 2130903306, 2130903307
        };
        private styleable() {}
    }

    public static final class attr {
        private attr() {}
        public static final int src_collapsed = 2130903306;
        public static final int src_expanded = 2130903307;
        // Custom Attribute
        public static final int collapsible = 2130903120;
        public static final int handle_trackball_press = 2130903195;
        public static final int indent_width = 2130903229;
        public static final int indicator_background = 2130903231;
        public static final int indicator_gravity = 2130903232;
        public static final int row_background = 2130903282;
    }
    
    public static final class style {

        public static final int treeViewListStyle = 2131624354;
        private style() {}
    }
    
    public static final class layout {
    	
        public static final int tree_list_item_wrapper = 2131361947;
        
        private layout() {}
    }
    
    public static final class id {
    	
        public static final int treeview_list_item_frame = 2131231154;
        public static final int treeview_list_item_image = 2131231155;
        public static final int treeview_list_item_image_layout = 2131231156;
        private id() {}
    }
    
    public static final class string {
    	
        public static final int collapse_button_content_description = 2131558512;
        private string() {}
    }
    
    public static final class drawable {
    	
        public static final int divider = 2131165550;
        public static final int list_selector_background = 2131165648;
        public static final int list_selector_background_disabled = 2131165649;
        public static final int list_selector_background_focus = 2131165650;
        public static final int list_selector_background_longpress = 2131165651;
        public static final int list_selector_background_pressed = 2131165652;
        public static final int list_selector_background_transition = 2131165653;
        public static final int expanded = 2131165552;
        public static final int collapsed = 2131165515;
        private drawable() {}
    }
}
