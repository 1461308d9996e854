package app.cyrebex;

/** IDs dos recursos do app: textos, ícones e cores. */
public final class R {

    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class drawable {
        public static final int ic_launcher_bg = 2130837504;
        public static final int ic_launcher_fg = 2130837505;
        /** Ícone da barra de status. */
        public static final int ic_stat_pill = 2130837506;
    }

    public static final class color {
        public static final int icon_bg = 2130771968;
    }
}
