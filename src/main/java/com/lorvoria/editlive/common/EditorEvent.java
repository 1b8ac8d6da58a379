/*
 * Event object that carries an integer type code, an arbitrary payload and an integer flags word
 * from a source, plus a consumed flag that starts false and changes only through setConsumed.
 */
package com.lorvoria.editlive.common;

import java.util.EventObject;

public class EditorEvent extends EventObject
{
    /**
     * Each type constant's value equals the number in its name. The values are not contiguous
     * (there is no 97 and nothing from 116 to 189), so code must not treat them as a dense range
     * or an array index.
     */
    public static final int EVENT_TYPE_0  = 0;
    public static final int EVENT_TYPE_1  = 1;
    public static final int EVENT_TYPE_2  = 2;
    public static final int EVENT_TYPE_3  = 3;
    public static final int EVENT_TYPE_4  = 4;
    public static final int EVENT_TYPE_5  = 5;
    public static final int EVENT_TYPE_6  = 6;
    public static final int EVENT_TYPE_7  = 7;
    public static final int EVENT_TYPE_8  = 8;
    public static final int EVENT_TYPE_9  = 9;

    public static final int EVENT_TYPE_10  = 10;
    public static final int EVENT_TYPE_11  = 11;
    public static final int EVENT_TYPE_12  = 12;
    public static final int EVENT_TYPE_13  = 13;
    public static final int EVENT_TYPE_14  = 14;
    public static final int EVENT_TYPE_15  = 15;
    public static final int EVENT_TYPE_16  = 16;
    public static final int EVENT_TYPE_17  = 17;
    public static final int EVENT_TYPE_18  = 18;
    public static final int EVENT_TYPE_19  = 19;
    public static final int EVENT_TYPE_20  = 20;
    public static final int EVENT_TYPE_21  = 21;
    public static final int EVENT_TYPE_22  = 22;
    public static final int EVENT_TYPE_23  = 23;
    public static final int EVENT_TYPE_24  = 24;
    public static final int EVENT_TYPE_25  = 25;
    public static final int EVENT_TYPE_26  = 26;
    public static final int EVENT_TYPE_27  = 27;
    public static final int EVENT_TYPE_28  = 28;
    public static final int EVENT_TYPE_29  = 29;
    public static final int EVENT_TYPE_30  = 30;
    public static final int EVENT_TYPE_31  = 31;
    public static final int EVENT_TYPE_32  = 32;
    public static final int EVENT_TYPE_33  = 33;
    public static final int EVENT_TYPE_34  = 34;
    public static final int EVENT_TYPE_35  = 35;
    public static final int EVENT_TYPE_36  = 36;
    public static final int EVENT_TYPE_37  = 37;
    public static final int EVENT_TYPE_38  = 38;
    public static final int EVENT_TYPE_39  = 39;

    public static final int EVENT_TYPE_40  = 40;
    public static final int EVENT_TYPE_41  = 41;
    public static final int EVENT_TYPE_42  = 42;
    public static final int EVENT_TYPE_43  = 43;
    public static final int EVENT_TYPE_44  = 44;
    public static final int EVENT_TYPE_45  = 45;
    public static final int EVENT_TYPE_46  = 46;
    public static final int EVENT_TYPE_47  = 47;
    public static final int EVENT_TYPE_48  = 48;
    public static final int EVENT_TYPE_49  = 49;
    public static final int EVENT_TYPE_50  = 50;
    public static final int EVENT_TYPE_51  = 51;
    public static final int EVENT_TYPE_52  = 52;
    public static final int EVENT_TYPE_53  = 53;
    public static final int EVENT_TYPE_54  = 54;
    public static final int EVENT_TYPE_55  = 55;
    public static final int EVENT_TYPE_56  = 56;
    public static final int EVENT_TYPE_57  = 57;
    public static final int EVENT_TYPE_58  = 58;
    public static final int EVENT_TYPE_59  = 59;
    public static final int EVENT_TYPE_60  = 60;
    public static final int EVENT_TYPE_61  = 61;
    public static final int EVENT_TYPE_62  = 62;
    public static final int EVENT_TYPE_63  = 63;
    public static final int EVENT_TYPE_64  = 64;
    public static final int EVENT_TYPE_65  = 65;
    public static final int EVENT_TYPE_66  = 66;
    public static final int EVENT_TYPE_67  = 67;
    public static final int EVENT_TYPE_68  = 68;
    public static final int EVENT_TYPE_69  = 69;
    public static final int EVENT_TYPE_70  = 70;
    public static final int EVENT_TYPE_71  = 71;
    public static final int EVENT_TYPE_72  = 72;
    public static final int EVENT_TYPE_73  = 73;
    public static final int EVENT_TYPE_74  = 74;
    public static final int EVENT_TYPE_75  = 75;
    public static final int EVENT_TYPE_76  = 76;
    public static final int EVENT_TYPE_77  = 77;
    public static final int EVENT_TYPE_78  = 78;
    public static final int EVENT_TYPE_79  = 79;
    public static final int EVENT_TYPE_80  = 80;
    public static final int EVENT_TYPE_81  = 81;
    public static final int EVENT_TYPE_82  = 82;
    public static final int EVENT_TYPE_83  = 83;
    public static final int EVENT_TYPE_84  = 84;
    public static final int EVENT_TYPE_85  = 85;
    public static final int EVENT_TYPE_86  = 86;
    public static final int EVENT_TYPE_87  = 87;
    public static final int EVENT_TYPE_88  = 88;
    public static final int EVENT_TYPE_89  = 89;
    public static final int EVENT_TYPE_90  = 90;
    public static final int EVENT_TYPE_91  = 91;
    public static final int EVENT_TYPE_92  = 92;
    public static final int EVENT_TYPE_93  = 93;
    public static final int EVENT_TYPE_94  = 94;
    public static final int EVENT_TYPE_95  = 95;
    public static final int EVENT_TYPE_96  = 96;
    public static final int EVENT_TYPE_98  = 98;
    public static final int EVENT_TYPE_99  = 99;
    public static final int EVENT_TYPE_100 = 100;
    public static final int EVENT_TYPE_101 = 101;
    public static final int EVENT_TYPE_102 = 102;
    public static final int EVENT_TYPE_103 = 103;
    public static final int EVENT_TYPE_104 = 104;
    public static final int EVENT_TYPE_105 = 105;
    public static final int EVENT_TYPE_106 = 106;
		public static final int EVENT_TYPE_107 = 107;
		/**
		 * Declared between 107 and 108, but its value is still 113; the order of declaration has
		 * no effect on the values.
		 */
		public static final int EVENT_TYPE_113 = 113;
    public static final int EVENT_TYPE_108 = 108;
    public static final int EVENT_TYPE_109 = 109;
    public static final int EVENT_TYPE_110 = 110;
    public static final int EVENT_TYPE_111 = 111;
    public static final int EVENT_TYPE_112 = 112;

    public static final int EVENT_TYPE_114 = 114;
    public static final int EVENT_TYPE_115 = 115;

    /**
     * Second block of type codes, running from 190 through 236 without gaps.
     */
    public static final int EVENT_TYPE_190 = 190;
    public static final int EVENT_TYPE_191 = 191;
    public static final int EVENT_TYPE_192 = 192;
    public static final int EVENT_TYPE_193 = 193;
    public static final int EVENT_TYPE_194 = 194;
    public static final int EVENT_TYPE_195 = 195;
    public static final int EVENT_TYPE_196 = 196;
    public static final int EVENT_TYPE_197 = 197;
    public static final int EVENT_TYPE_198 = 198;
    public static final int EVENT_TYPE_199 = 199;
    public static final int EVENT_TYPE_200 = 200;
    public static final int EVENT_TYPE_201 = 201;
    public static final int EVENT_TYPE_202 = 202;
    public static final int EVENT_TYPE_203 = 203;
    public static final int EVENT_TYPE_204 = 204;
    public static final int EVENT_TYPE_205 = 205;
    public static final int EVENT_TYPE_206 = 206;
    public static final int EVENT_TYPE_207 = 207;
    public static final int EVENT_TYPE_208 = 208;
    public static final int EVENT_TYPE_209 = 209;
    public static final int EVENT_TYPE_210 = 210;
    public static final int EVENT_TYPE_211 = 211;
    public static final int EVENT_TYPE_212 = 212;
    public static final int EVENT_TYPE_213 = 213;
    public static final int EVENT_TYPE_214 = 214;
    public static final int EVENT_TYPE_215 = 215;
    public static final int EVENT_TYPE_216 = 216;
    public static final int EVENT_TYPE_217 = 217;
    public static final int EVENT_TYPE_218 = 218;
    public static final int EVENT_TYPE_219 = 219;
    public static final int EVENT_TYPE_220 = 220;
    public static final int EVENT_TYPE_221 = 221;
    public static final int EVENT_TYPE_222 = 222;
    public static final int EVENT_TYPE_223 = 223;
    public static final int EVENT_TYPE_224 = 224;
    public static final int EVENT_TYPE_225 = 225;
    public static final int EVENT_TYPE_226 = 226;
    public static final int EVENT_TYPE_227 = 227;
    public static final int EVENT_TYPE_228 = 228;
    public static final int EVENT_TYPE_229 = 229;
    public static final int EVENT_TYPE_230 = 230;
    public static final int EVENT_TYPE_231 = 231;
    public static final int EVENT_TYPE_232 = 232;
    public static final int EVENT_TYPE_233 = 233;
    public static final int EVENT_TYPE_234 = 234;
    public static final int EVENT_TYPE_235 = 235;
    public static final int EVENT_TYPE_236 = 236;

    /**
     * Stored as given; the constructor does not check it against the EVENT_TYPE constants.
     */
    private int type;
    //Type of EditorEvent

    private Object data;

    /**
     * Passed through unchanged; this class never interprets it.
     */
    private int flags;

    /**
     * Starts false for every new event; the event itself never reads this flag.
     */
    private boolean consumed = false;

    /**
     * source goes to EventObject, which throws IllegalArgumentException when it is null; data may
     * be null.
     */
    public EditorEvent(Object source,
                       int type,
                       Object data,
                       int flags)
    {
        super(source);

        this.type  = type;
        this.data  = data;
        this.flags = flags;
    }

    public int getType()
    {
        return(type);
    }

    /**
     * Typed view of data that returns it only when it is a String and otherwise returns null. A
     * null result therefore cannot tell a missing payload from a non-String one; use getData for
     * other payloads.
     */
    public String getStringData()
    {
        return((data instanceof String) ? (String)data : null);
    }

    public Object getData()
    {
        return data;
    }

    public int getFlags()
    {
        return(flags);
    }

    public boolean isConsumed()
    {
        return(consumed);
    }

    /**
     * Passing false clears the flag again, so a handler can un-consume an event.
     */
    public void setConsumed(boolean consumed)
    {
        this.consumed = consumed;
    }
}
