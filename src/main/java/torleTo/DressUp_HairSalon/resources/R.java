package torleTo.DressUp_HairSalon.resources;

public final class R {
    private R() {}

    public static final class anim {
        public static final int al_alpha_sine = 0x7f010000;
        public static final int al_arrow_mirror = 0x7f010001;
        public static final int al_fade_in = 0x7f010002;
        public static final int al_fade_out = 0x7f010003;
        public static final int al_slide_next_in = 0x7f010004;
        public static final int al_slide_next_out = 0x7f010005;
        public static final int al_slide_prev_in = 0x7f010006;
        public static final int al_slide_prev_out = 0x7f010007;

        private anim() {}
    }

    public static final class color {
        public static final int al_background = 0x7f050000;
        public static final int al_btn_green_end = 0x7f050001;
        public static final int al_btn_grey = 0x7f050002;
        public static final int al_game_list_new_ribbon_bg = 0x7f050003;
        public static final int al_global_black = 0x7f050004;
        public static final int al_global_dark_grey = 0x7f050005;
        public static final int al_global_light_grey = 0x7f050006;
        public static final int al_global_orange = 0x7f050007;
        public static final int al_global_white = 0x7f050008;
        public static final int al_global_white_transparent = 0x7f050009;
        public static final int al_shadow_dark = 0x7f05000a;
        public static final int al_shadow_normal = 0x7f05000b;
        public static final int al_slots_button_color = 0x7f05000c;
        public static final int al_slots_text_color = 0x7f05000d;

        private color() {}
    }

    public static final class dimen {
        public static final int al_game_row_download_margin = 0x7f060000;
        public static final int al_game_row_height = 0x7f060001;
        public static final int al_game_row_image_margin_horizontal = 0x7f060002;
        public static final int al_game_row_image_margin_vertical = 0x7f060003;
        public static final int al_game_row_image_side = 0x7f060004;
        public static final int al_game_row_name_margin = 0x7f060005;
        public static final int al_game_row_price_margin = 0x7f060006;
        public static final int al_memory_cell_size = 0x7f060007;
        public static final int al_scratch_screen_hole_radius = 0x7f060008;

        private dimen() {}
    }

    public static final class drawable {
        public static final int al_arrow_right = 0x7f070000;
        public static final int al_btn_close = 0x7f070001;
        public static final int al_bulb_off = 0x7f070002;
        public static final int al_bulb_on = 0x7f070003;
        public static final int al_daily_footer = 0x7f070004;
        public static final int al_daily_info_button = 0x7f070005;
        public static final int al_dark_grey_box = 0x7f070006;
        public static final int al_free_label_shape = 0x7f070007;
        public static final int al_game_default = 0x7f070008;
        public static final int al_game_default_land = 0x7f070009;
        public static final int al_game_name_shape = 0x7f07000a;
        public static final int al_gamelist_header = 0x7f07000b;
        public static final int al_large_light_grey_box = 0x7f07000c;
        public static final int al_light_grey_box = 0x7f07000d;
        public static final int al_memory_backgrnd = 0x7f07000e;
        public static final int al_play_store_icon_small = 0x7f07000f;
        public static final int al_sdk_button = 0x7f070010;
        public static final int al_shape_tag = 0x7f070011;
        public static final int al_slot_bckg_tile = 0x7f070012;
        public static final int al_slot_machine_background = 0x7f070013;
        public static final int al_slots_banana = 0x7f070014;
        public static final int al_slots_button_shape = 0x7f070015;
        public static final int al_slots_cherry = 0x7f070016;
        public static final int al_slots_frame = 0x7f070017;
        public static final int al_slots_seven = 0x7f070018;
        public static final int al_slots_status_shape = 0x7f070019;
        public static final int al_wheel_bg = 0x7f07001a;
        public static final int al_wheel_val = 0x7f07001b;

        private drawable() {}
    }

    public static final class id {
        public static final int ImageView1 = 0x7f080000;
        public static final int RelativeLayout1 = 0x7f080001;
        public static final int al_memory_cell_cover = 0x7f080029;
        public static final int al_memory_center_icon = 0x7f08002a;
        public static final int al_memory_center_text = 0x7f08002b;
        public static final int al_memory_flipper = 0x7f08002c;
        public static final int al_memory_game_grid = 0x7f08002d;
        public static final int al_memory_image_back = 0x7f08002e;
        public static final int al_memory_image_front = 0x7f08002f;
        public static final int al_slide_flipper = 0x7f080030;
        public static final int btn_close = 0x7f08003a;
        public static final int btn_shuffle = 0x7f08003b;
        public static final int btn_version = 0x7f08003c;
        public static final int cover_gallery = 0x7f080043;
        public static final int daily_free_label = 0x7f080044;
        public static final int daily_game_image = 0x7f080045;
        public static final int daily_info_bot = 0x7f080046;
        public static final int daily_info_box = 0x7f080047;
        public static final int daily_info_top = 0x7f080048;
        public static final int daily_name = 0x7f080049;
        public static final int daily_price = 0x7f08004a;
        public static final int daily_showinfo_btn = 0x7f08004b;
        public static final int daily_store_btn = 0x7f08004c;
        public static final int daily_tag = 0x7f08004d;
        public static final int download_btn = 0x7f08004f;
        public static final int game_list_header = 0x7f080055;
        public static final int game_list_header_image = 0x7f080056;
        public static final int game_list_header_text = 0x7f080057;
        public static final int game_title = 0x7f080058;
        public static final int list = 0x7f080061;
        public static final int presents_background = 0x7f080068;
        public static final int presents_label = 0x7f080069;
        public static final int row_game_download = 0x7f08006e;
        public static final int row_game_image = 0x7f08006f;
        public static final int row_game_name = 0x7f080070;
        public static final int row_game_price = 0x7f080071;
        public static final int row_game_root = 0x7f080072;
        public static final int scratch_framelayout = 0x7f080073;
        public static final int scratch_view = 0x7f080074;
        public static final int shadow = 0x7f080075;
        public static final int shape_game_name = 0x7f080076;
        public static final int shape_slots_button = 0x7f080077;
        public static final int slot_1 = 0x7f080078;
        public static final int slot_2 = 0x7f080079;
        public static final int slot_3 = 0x7f08007a;
        public static final int slot_light_0 = 0x7f08007b;
        public static final int slot_light_1 = 0x7f08007c;
        public static final int slot_light_2 = 0x7f08007d;
        public static final int slot_light_3 = 0x7f08007e;
        public static final int slot_light_4 = 0x7f08007f;
        public static final int slot_light_5 = 0x7f080080;
        public static final int slot_light_6 = 0x7f080081;
        public static final int slot_light_7 = 0x7f080082;
        public static final int slots_info_bar = 0x7f080083;
        public static final int slots_info_layout = 0x7f080084;
        public static final int view_bg = 0x7f08009b;
        public static final int view_image = 0x7f08009c;
        public static final int view_progress = 0x7f08009d;
        public static final int view_version = 0x7f08009e;

        private id() {}
    }

    public static final class layout {
        public static final int al_activity_cover_flow = 0x7f0a0001;
        public static final int al_activity_game_list = 0x7f0a0002;
        public static final int al_activity_gift_screen = 0x7f0a0003;
        public static final int al_activity_light_weight = 0x7f0a0004;
        public static final int al_activity_loading = 0x7f0a0005;
        public static final int al_activity_memory_game = 0x7f0a0006;
        public static final int al_activity_scratch_screen = 0x7f0a0007;
        public static final int al_activity_slot_machine = 0x7f0a0008;
        public static final int al_memory_game_cell = 0x7f0a0009;
        public static final int al_row_game = 0x7f0a000a;
        public static final int al_view_branding = 0x7f0a000b;
        public static final int al_view_cover_flow_item = 0x7f0a000c;
        public static final int al_view_scratch_back = 0x7f0a000d;

        private layout() {}
    }

    public static final class raw {
        public static final int al_arcade = 0x7f0c0000;

        private raw() {}
    }

    public static final class string {
        public static final int al_daily_store_button = 0x7f0d0014;
        public static final int al_download_button = 0x7f0d0015;
        public static final int al_for_free = 0x7f0d0016;
        public static final int al_loading_ = 0x7f0d0017;
        public static final int al_slots_spin = 0x7f0d0018;
        public static final int al_slots_spin_to_win = 0x7f0d0019;
        public static final int al_you_win = 0x7f0d001a;

        private string() {}
    }

    public static final class style {
        public static final int AL_DailyButtonStyle = 0x7f0e0000;
        public static final int AL_DailyCurrentPrice = 0x7f0e0001;
        public static final int AL_DailyInfoBox = 0x7f0e0002;
        public static final int AL_DailyTileText = 0x7f0e0003;
        public static final int AL_GameListCurrentPriceStyle = 0x7f0e0004;
        public static final int AL_GameListDownloadButtonStyle = 0x7f0e0005;
        public static final int AL_GameListNameStyle = 0x7f0e0006;
        public static final int AL_GameListRowIcon = 0x7f0e0007;
        public static final int AL_TagTextStyle = 0x7f0e0008;
        public static final int Theme_PlayAds = 0x7f0e0010;
        public static final int _AL_DarkShadedTextStyle = 0x7f0e0017;
        public static final int _AL_ShadedTextStyle = 0x7f0e0018;

        private style() {}
    }
}
