package dev.lordavo.paradar;

public final class R {
    private R() {
    }

    public static final class color {
        public static int lc;
        public static int papel;
        public static int tinta;

        private color() {
        }

        static {
            lc = 2130903044;
            papel = 2130903047;
            tinta = 2130903048;
        }
    }

    public static final class drawable {
        public static int ic_noti;
        public static int ic_paradar;

        private drawable() {
        }

        static {
            ic_noti = 2131034125;
            ic_paradar = 2131034126;
        }
    }

    public static final class style {
        public static int Tema_Paradar;

        private style() {
        }

        static {
            Tema_Paradar = 2131361796;
        }
    }

    public static final class xml {
        public static int sin_copias;

        private xml() {
        }

        static {
            sin_copias = 2131492864;
        }
    }
}
