package com.db.circularcounter;

public final class R {
	public static final class attr {
        public static final int textColor = 0x7f0100b6;
        public static final int textSize = 0x7f0100b7;
        public static final int typeface = 0x7f0100b8;
        public static final int metricSize = 0x7f0100b9;
        public static final int metricText = 0x7f0100ba;
        public static final int range = 0x7f0100bb;
    }
    public static final class dimen {
        public static final int metricPaddingY = 0x7f0a00a4;
        public static final int metricSize = 0x7f0a00a5;
        public static final int textSize = 0x7f0a00b6;
        public static final int width = 0x7f0a00bf;
    }
    public static final class styleable {
        /** Attributes that can be used with a CircularMeter.
           @see #CircularMeter_metricSize
           @see #CircularMeter_metricText
           @see #CircularMeter_range
           @see #CircularMeter_textColor
           @see #CircularMeter_textSize
           @see #CircularMeter_typeface
         */
        public static final int[] CircularMeter = {
            0x7f0100b6, 0x7f0100b7, 0x7f0100b8, 0x7f0100b9,
            0x7f0100ba, 0x7f0100bb
        };
        /**
          <p>This symbol is the offset where the {@link com.db.circularcounter.R.attr#metricSize}
          attribute's value can be found in the {@link #CircularMeter} array.
          @attr name com.db.circularcounter:metricSize
        */
        public static final int CircularMeter_metricSize = 3;
        /**
          <p>This symbol is the offset where the {@link com.db.circularcounter.R.attr#metricText}
          attribute's value can be found in the {@link #CircularMeter} array.
          @attr name com.db.circularcounter:metricText
        */
        public static final int CircularMeter_metricText = 4;
        /**
          <p>This symbol is the offset where the {@link com.db.circularcounter.R.attr#range}
          attribute's value can be found in the {@link #CircularMeter} array.
          @attr name com.db.circularcounter:range
        */
        public static final int CircularMeter_range = 5;
        /**
          <p>This symbol is the offset where the {@link com.db.circularcounter.R.attr#textColor}
          attribute's value can be found in the {@link #CircularMeter} array.
          @attr name com.db.circularcounter:textColor
        */
        public static final int CircularMeter_textColor = 0;
        /**
          <p>This symbol is the offset where the {@link com.db.circularcounter.R.attr#textSize}
          attribute's value can be found in the {@link #CircularMeter} array.
          @attr name com.db.circularcounter:textSize
        */
        public static final int CircularMeter_textSize = 1;
        /**
          <p>This symbol is the offset where the {@link com.db.circularcounter.R.attr#typeface}
          attribute's value can be found in the {@link #CircularMeter} array.
          @attr name com.db.circularcounter:typeface
        */
        public static final int CircularMeter_typeface = 2;
    }
}
