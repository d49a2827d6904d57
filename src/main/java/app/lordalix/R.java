package app.lordalix;

/** Resource identifiers of the application. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int badge_live = 0x7f050000;
        public static int badge_movie = 0x7f050001;
        public static int badge_series = 0x7f050002;
        public static int badge_settings = 0x7f050003;
        public static int badge_star = 0x7f050004;
        public static int banner = 0x7f050005;
        public static int ic_launcher_art = 0x7f050057;
        public static int menu_audio = 0x7f050058;
        public static int menu_delete = 0x7f050059;
        public static int menu_folder = 0x7f05005a;
        public static int menu_fullscreen = 0x7f05005b;
        public static int menu_info = 0x7f05005c;
        public static int menu_language = 0x7f05005d;
        public static int menu_list = 0x7f05005e;
        public static int menu_live = 0x7f05005f;
        public static int menu_lock = 0x7f050060;
        public static int menu_movie = 0x7f050061;
        public static int menu_network = 0x7f050062;
        public static int menu_picture = 0x7f050063;
        public static int menu_power = 0x7f050064;
        public static int menu_refresh = 0x7f050065;
        public static int menu_search = 0x7f050066;
        public static int menu_series = 0x7f050067;
        public static int menu_settings = 0x7f050068;
        public static int menu_star = 0x7f050069;
        public static int menu_subtitles = 0x7f05006a;
        public static int vod_back_arrow = 0x7f050077;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int catalog_heading_count = 0x7f0c0000;
        public static int no_titles = 0x7f0c0035;
        public static int settings_title = 0x7f0c0036;
        public static int sort_original = 0x7f0c0037;
        public static int sort_title = 0x7f0c0038;
        public static int ui_010bf18cd125 = 0x7f0c003a;
        public static int ui_0286249762f7 = 0x7f0c003b;
        public static int ui_02c6183e04dc = 0x7f0c003c;
        public static int ui_02c9e938cf93 = 0x7f0c003d;
        public static int ui_05297f1c4598 = 0x7f0c003e;
        public static int ui_069df166e0e2 = 0x7f0c003f;
        public static int ui_06a6ec4351b6 = 0x7f0c0040;
        public static int ui_06dafda7802b = 0x7f0c0041;
        public static int ui_07b3e447db02 = 0x7f0c0042;
        public static int ui_09aebe7243c5 = 0x7f0c0043;
        public static int ui_0d84b3e59929 = 0x7f0c0044;
        public static int ui_0ee695bdeb26 = 0x7f0c0045;
        public static int ui_12c8ee6c89e8 = 0x7f0c0046;
        public static int ui_135532c214e8 = 0x7f0c0047;
        public static int ui_141d92426a8a = 0x7f0c0048;
        public static int ui_1509f561f241 = 0x7f0c0049;
        public static int ui_1744b96470b5 = 0x7f0c004a;
        public static int ui_19766ed6ccb2 = 0x7f0c004b;
        public static int ui_1a8360d9d591 = 0x7f0c004c;
        public static int ui_1be1ee4960ea = 0x7f0c004d;
        public static int ui_22be865b4ad3 = 0x7f0c004e;
        public static int ui_2542fb7052bc = 0x7f0c004f;
        public static int ui_260ff8ae7182 = 0x7f0c0050;
        public static int ui_28579fc4404a = 0x7f0c0051;
        public static int ui_28a0f4295d32 = 0x7f0c0052;
        public static int ui_2a69f3c452b6 = 0x7f0c0053;
        public static int ui_2b4c652f8abf = 0x7f0c0054;
        public static int ui_2c173d64f0c5 = 0x7f0c0055;
        public static int ui_2d3366d16043 = 0x7f0c0056;
        public static int ui_2df9d8eae2c6 = 0x7f0c0057;
        public static int ui_2fde4dddefef = 0x7f0c0058;
        public static int ui_302a28d67ffb = 0x7f0c0059;
        public static int ui_31fbef162594 = 0x7f0c005a;
        public static int ui_321156304c59 = 0x7f0c005b;
        public static int ui_32ae6de490cf = 0x7f0c005c;
        public static int ui_364ccb658072 = 0x7f0c005d;
        public static int ui_36d64460a2b1 = 0x7f0c005e;
        public static int ui_3858438e6d00 = 0x7f0c005f;
        public static int ui_39d29598f3df = 0x7f0c0060;
        public static int ui_3a2791d63d89 = 0x7f0c0061;
        public static int ui_3b4eb6be0827 = 0x7f0c0062;
        public static int ui_3b9e2960c533 = 0x7f0c0063;
        public static int ui_3da74d414ba1 = 0x7f0c0064;
        public static int ui_436e61016e26 = 0x7f0c0065;
        public static int ui_45989de49fb7 = 0x7f0c0066;
        public static int ui_48f4f0632b94 = 0x7f0c0067;
        public static int ui_494b0f1229e2 = 0x7f0c0068;
        public static int ui_49ad4601d09b = 0x7f0c0069;
        public static int ui_49c266baaaa7 = 0x7f0c006a;
        public static int ui_4c8906cf76f5 = 0x7f0c006b;
        public static int ui_4f39fd1f9198 = 0x7f0c006c;
        public static int ui_4f4355079b1b = 0x7f0c006d;
        public static int ui_5211162202dc = 0x7f0c006e;
        public static int ui_56f54d8e0a90 = 0x7f0c006f;
        public static int ui_59b60a4ebb2e = 0x7f0c0070;
        public static int ui_59d03b498e9b = 0x7f0c0071;
        public static int ui_5ac36d3c5cf0 = 0x7f0c0072;
        public static int ui_5c6805186039 = 0x7f0c0073;
        public static int ui_6007acbe30b2 = 0x7f0c0074;
        public static int ui_61182a643d94 = 0x7f0c0075;
        public static int ui_61cc55aa0453 = 0x7f0c0076;
        public static int ui_6285ce5d2717 = 0x7f0c0077;
        public static int ui_638b68dd181f = 0x7f0c0078;
        public static int ui_641824cb1ca2 = 0x7f0c0079;
        public static int ui_674fe2acd0d5 = 0x7f0c007a;
        public static int ui_6a07a40976b8 = 0x7f0c007b;
        public static int ui_6e41d03612a0 = 0x7f0c007c;
        public static int ui_6f096a68d03f = 0x7f0c007d;
        public static int ui_6f182c742009 = 0x7f0c007e;
        public static int ui_6f849b642c9e = 0x7f0c007f;
        public static int ui_71d379c8426f = 0x7f0c0080;
        public static int ui_74a883a037bc = 0x7f0c0081;
        public static int ui_75426027d6e4 = 0x7f0c0082;
        public static int ui_755f005e3d34 = 0x7f0c0083;
        public static int ui_76cdb9507216 = 0x7f0c0084;
        public static int ui_77374b2eb7f4 = 0x7f0c0085;
        public static int ui_7af36c508516 = 0x7f0c0086;
        public static int ui_7af6737fd44a = 0x7f0c0087;
        public static int ui_7c954a2c79e6 = 0x7f0c0088;
        public static int ui_7d2f2548106f = 0x7f0c0089;
        public static int ui_7d9eb7acb13e = 0x7f0c008a;
        public static int ui_7dbaf36301d1 = 0x7f0c008b;
        public static int ui_7dd80346d01f = 0x7f0c008c;
        public static int ui_7ea554f19fce = 0x7f0c008d;
        public static int ui_7f62d73e723e = 0x7f0c008e;
        public static int ui_8042839d5856 = 0x7f0c008f;
        public static int ui_80642e423ad0 = 0x7f0c0090;
        public static int ui_821c2b1f2bdf = 0x7f0c0091;
        public static int ui_83b12c2216ef = 0x7f0c0092;
        public static int ui_84b805770995 = 0x7f0c0093;
        public static int ui_858e4ba7a29f = 0x7f0c0094;
        public static int ui_861df5c2d0ee = 0x7f0c0095;
        public static int ui_873f28bdd915 = 0x7f0c0096;
        public static int ui_8983d255a9d6 = 0x7f0c0097;
        public static int ui_8a98bd71b7fe = 0x7f0c0098;
        public static int ui_8d69d9dcd459 = 0x7f0c0099;
        public static int ui_8dcdc8956797 = 0x7f0c009a;
        public static int ui_8e259776aba9 = 0x7f0c009b;
        public static int ui_8fc8e364d0b9 = 0x7f0c009c;
        public static int ui_904d1d9558f1 = 0x7f0c009d;
        public static int ui_923387a8e565 = 0x7f0c009e;
        public static int ui_9249826f28f6 = 0x7f0c009f;
        public static int ui_93169cd3a7b7 = 0x7f0c00a0;
        public static int ui_931f8c0874bf = 0x7f0c00a1;
        public static int ui_936c82300ada = 0x7f0c00a2;
        public static int ui_93f9da12784a = 0x7f0c00a3;
        public static int ui_942087cc2d41 = 0x7f0c00a4;
        public static int ui_943788bc9f88 = 0x7f0c00a5;
        public static int ui_9661ed211c42 = 0x7f0c00a6;
        public static int ui_9831eca5fb10 = 0x7f0c00a7;
        public static int ui_9a1c54f55e7c = 0x7f0c00a8;
        public static int ui_9af1fdc88f63 = 0x7f0c00a9;
        public static int ui_9d55adaec51f = 0x7f0c00aa;
        public static int ui_9d8699e7359a = 0x7f0c00ab;
        public static int ui_9df765b2208a = 0x7f0c00ac;
        public static int ui_9ecdba588c72 = 0x7f0c00ad;
        public static int ui_a70e18905118 = 0x7f0c00ae;
        public static int ui_a8295e08ff7a = 0x7f0c00af;
        public static int ui_ab604a360777 = 0x7f0c00b0;
        public static int ui_aca52fec0842 = 0x7f0c00b1;
        public static int ui_ad43f37bc99a = 0x7f0c00b2;
        public static int ui_ae9629f4ebb8 = 0x7f0c00b3;
        public static int ui_af2a43e5fe41 = 0x7f0c00b4;
        public static int ui_b09d106b3f77 = 0x7f0c00b5;
        public static int ui_b0ac30486256 = 0x7f0c00b6;
        public static int ui_b0bb6f1b9a92 = 0x7f0c00b7;
        public static int ui_b37aae0596ca = 0x7f0c00b8;
        public static int ui_b4f57cd0cd5c = 0x7f0c00b9;
        public static int ui_b53601a89c7f = 0x7f0c00ba;
        public static int ui_b5881eecb8e0 = 0x7f0c00bb;
        public static int ui_b5c120b316c2 = 0x7f0c00bc;
        public static int ui_b6ddf62b5644 = 0x7f0c00bd;
        public static int ui_ba3bbbe10d8b = 0x7f0c00be;
        public static int ui_bc1b88907d3b = 0x7f0c00bf;
        public static int ui_bc38a389ab15 = 0x7f0c00c0;
        public static int ui_be890dbb488c = 0x7f0c00c1;
        public static int ui_bf06eeb6bf9c = 0x7f0c00c2;
        public static int ui_bfd402b2f6f3 = 0x7f0c00c3;
        public static int ui_c115d7f6b2fd = 0x7f0c00c4;
        public static int ui_c64467ffd20c = 0x7f0c00c5;
        public static int ui_c82a55ca0bc6 = 0x7f0c00c6;
        public static int ui_ca7981b46ecf = 0x7f0c00c7;
        public static int ui_cb10094b81de = 0x7f0c00c8;
        public static int ui_cd12db71557e = 0x7f0c00c9;
        public static int ui_cd81c5110ad2 = 0x7f0c00ca;
        public static int ui_ce4ad5fe766b = 0x7f0c00cb;
        public static int ui_cff20aed466d = 0x7f0c00cc;
        public static int ui_d03ec37c5f39 = 0x7f0c00cd;
        public static int ui_d0ac5099cc8e = 0x7f0c00ce;
        public static int ui_d254a3dcca15 = 0x7f0c00cf;
        public static int ui_d451ef69d283 = 0x7f0c00d0;
        public static int ui_d545ae3b67cf = 0x7f0c00d1;
        public static int ui_d6fed3027a6e = 0x7f0c00d2;
        public static int ui_d7657884efc0 = 0x7f0c00d3;
        public static int ui_dccf2f46928a = 0x7f0c00d4;
        public static int ui_dcd3f9377f10 = 0x7f0c00d5;
        public static int ui_df464f9980a7 = 0x7f0c00d6;
        public static int ui_dff924b69f96 = 0x7f0c00d7;
        public static int ui_e3b89e9d33f8 = 0x7f0c00d8;
        public static int ui_e4d96aa41338 = 0x7f0c00d9;
        public static int ui_e5a02151d3f4 = 0x7f0c00da;
        public static int ui_e7cf3ef4f17c = 0x7f0c00db;
        public static int ui_e8650de4a43a = 0x7f0c00dc;
        public static int ui_e963907dac5c = 0x7f0c00dd;
        public static int ui_e9916affb615 = 0x7f0c00de;
        public static int ui_e9b450d14bc2 = 0x7f0c00df;
        public static int ui_ead76758ff3d = 0x7f0c00e0;
        public static int ui_ed31a233de9d = 0x7f0c00e1;
        public static int ui_eea0a8981135 = 0x7f0c00e2;
        public static int ui_eee01fdce1cf = 0x7f0c00e3;
        public static int ui_f0173573a820 = 0x7f0c00e4;
        public static int ui_f34dcc6a41ed = 0x7f0c00e5;
        public static int ui_f3602af93741 = 0x7f0c00e6;
        public static int ui_f37e18021a4a = 0x7f0c00e7;
        public static int ui_f5c3d0f0f535 = 0x7f0c00e8;
        public static int ui_f619cbadc321 = 0x7f0c00e9;
        public static int ui_f640d906597d = 0x7f0c00ea;
        public static int ui_f6f55c80c3af = 0x7f0c00eb;
        public static int ui_f83b6fe3aebf = 0x7f0c00ec;
        public static int ui_f86847c03469 = 0x7f0c00ed;
        public static int ui_f99816058549 = 0x7f0c00ee;
        public static int ui_fb35dcc0c32e = 0x7f0c00ef;
        public static int ui_fba0f7231b6b = 0x7f0c00f0;
        public static int ui_fc8559875104 = 0x7f0c00f1;
        public static int ui_fc91fe43771c = 0x7f0c00f2;
        public static int ui_fd7ba7101269 = 0x7f0c00f3;
        public static int ui_fdb72c51436c = 0x7f0c00f4;
        public static int ui_fff273c19f37 = 0x7f0c00f5;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;

        private xml() {
        }
    }
}
