package com.torvelix.pdfmerger;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int TextView01=0x7f050000;
        public static final int TextView02=0x7f050001;
        public static final int button1=0x7f050003;
        public static final int button2=0x7f050004;
        public static final int mainLayout=0x7f050002;
    }
    public static final class layout {
        public static final int file_view=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int AddFile=0x7f040002;
        public static final int ProcessFiles=0x7f040003;
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
