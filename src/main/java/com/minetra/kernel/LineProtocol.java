/*
 * Gives names to the numeric codes of the line protocol: four byte kinds, a header size of 3 with
 * three header byte values, int command codes from -1 up to 271, small byte state, mode, flag and
 * subcommand values, one int option, and three enums that each attach a byte code to a named
 * constant. The interface holds no logic; it only binds names to numbers. The enum codes differ
 * from the plain fields in that they are objects read at run time, not values copied into the
 * classes that use them.
 */
package com.minetra.kernel;

/**
 * Constants of the line protocol.
 */
interface LineProtocol {

	/**
	 * Every field of an interface is implicitly public, static and final, and these are
	 * compile-time constants, so javac copies their values into each class that uses them; after
	 * changing a value, recompile every class that refers to it. The interface itself is
	 * package-private, so only com.minetra.kernel can refer to it.
	 */
	static final byte KIND_1 = 1;

	/**
	 * KIND_1 to KIND_4 are typed byte, so the int literals 1 to 4 are narrowed at compile time; a
	 * value above 127 would not fit a byte without a cast.
	 */
	static final byte KIND_2 = 2;

	static final byte KIND_3 = 3;

	static final byte KIND_4 = 4;

	/**
	 * HEADER_SIZE is an int count of 3, while the three HEADER_BYTE values below are bytes 0, 1
	 * and 2, each of which is less than HEADER_SIZE.
	 */
	static final int HEADER_SIZE = 3;

	static final byte HEADER_BYTE_0 = 0;

	static final byte HEADER_BYTE_1 = 1;

	static final byte HEADER_BYTE_2 = 2;

	/**
	 * COMMAND_NONE is -1, below every other command code here (0 through 271), so it can never
	 * equal any of them.
	 */
	static final int COMMAND_NONE = -1;

	/**
	 * Command codes are typed int rather than byte, which lets them run past 127 and past 255;
	 * each constant's value matches the number in its name.
	 */
	static final int COMMAND_0 = 0;

	static final int COMMAND_1 = 1;

	static final int COMMAND_2 = 2;

	static final int COMMAND_3 = 3;

	static final int COMMAND_4 = 4;

	static final int COMMAND_5 = 5;

	static final int COMMAND_6 = 6;

	static final int COMMAND_7 = 7;

	static final int COMMAND_8 = 8;

	static final int COMMAND_9 = 9;

	static final int COMMAND_10 = 10;

	static final int COMMAND_11 = 11;

	static final int COMMAND_12 = 12;

	static final int COMMAND_13 = 13;

	static final int COMMAND_14 = 14;

	static final int COMMAND_15 = 15;

	static final int COMMAND_16 = 16;

	static final int COMMAND_17 = 17;

	static final int COMMAND_18 = 18;

	static final int COMMAND_19 = 19;

	static final int COMMAND_20 = 20;

	static final int COMMAND_21 = 21;

	static final int COMMAND_22 = 22;

	static final int COMMAND_23 = 23;

	static final int COMMAND_24 = 24;

	static final int COMMAND_25 = 25;

	static final int COMMAND_26 = 26;

	static final int COMMAND_27 = 27;

	static final int COMMAND_28 = 28;

	static final int COMMAND_29 = 29;

	static final int COMMAND_30 = 30;

	static final int COMMAND_31 = 31;

	static final int COMMAND_32 = 32;

	static final int COMMAND_33 = 33;

	static final int COMMAND_34 = 34;

	static final int COMMAND_35 = 35;

	static final int COMMAND_36 = 36;

	static final int COMMAND_37 = 37;

	static final int COMMAND_38 = 38;

	static final int COMMAND_39 = 39;

	static final int COMMAND_40 = 40;

	static final int COMMAND_41 = 41;

	static final int COMMAND_42 = 42;

	static final int COMMAND_43 = 43;

	static final int COMMAND_44 = 44;

	static final int COMMAND_45 = 45;

	static final int COMMAND_46 = 46;

	static final int COMMAND_47 = 47;

	static final int COMMAND_48 = 48;

	static final int COMMAND_49 = 49;

	static final int COMMAND_50 = 50;

	static final int COMMAND_51 = 51;

	static final int COMMAND_52 = 52;

	static final int COMMAND_53 = 53;

	static final int COMMAND_54 = 54;

	static final int COMMAND_55 = 55;

	static final int COMMAND_56 = 56;

	static final int COMMAND_57 = 57;

	static final int COMMAND_58 = 58;

	static final int COMMAND_59 = 59;

	static final int COMMAND_60 = 60;

	static final int COMMAND_61 = 61;

	static final int COMMAND_62 = 62;

	static final int COMMAND_63 = 63;

	static final int COMMAND_64 = 64;

	/**
	 * The values skip 65 here: COMMAND_64 is followed by COMMAND_66, so no name in this interface
	 * equals 65.
	 */
	static final int COMMAND_66 = 66;

	static final int COMMAND_67 = 67;

	static final int COMMAND_68 = 68;

	static final int COMMAND_69 = 69;

	static final int COMMAND_70 = 70;

	static final int COMMAND_71 = 71;

	static final int COMMAND_72 = 72;

	static final int COMMAND_73 = 73;

	static final int COMMAND_74 = 74;

	static final int COMMAND_75 = 75;

	static final int COMMAND_76 = 76;

	static final int COMMAND_77 = 77;

	static final int COMMAND_78 = 78;

	static final int COMMAND_79 = 79;

	static final int COMMAND_80 = 80;

	static final int COMMAND_81 = 81;

	static final int COMMAND_82 = 82;

	static final int COMMAND_83 = 83;

	static final int COMMAND_84 = 84;

	static final int COMMAND_85 = 85;

	static final int COMMAND_86 = 86;

	static final int COMMAND_87 = 87;

	static final int COMMAND_88 = 88;

	static final int COMMAND_89 = 89;

	static final int COMMAND_90 = 90;

	static final int COMMAND_91 = 91;

	static final int COMMAND_92 = 92;

	static final int COMMAND_93 = 93;

	static final int COMMAND_94 = 94;

	static final int COMMAND_95 = 95;

	static final int COMMAND_96 = 96;

	static final int COMMAND_97 = 97;

	static final int COMMAND_98 = 98;

	static final int COMMAND_99 = 99;

	static final int COMMAND_100 = 100;

	static final int COMMAND_101 = 101;

	static final int COMMAND_102 = 102;

	static final int COMMAND_103 = 103;

	static final int COMMAND_104 = 104;

	static final int COMMAND_105 = 105;

	/**
	 * Likewise 106 has no constant; the list goes from 105 to 107.
	 */
	static final int COMMAND_107 = 107;

	static final int COMMAND_108 = 108;

	static final int COMMAND_109 = 109;

	static final int COMMAND_110 = 110;

	static final int COMMAND_111 = 111;

	static final int COMMAND_112 = 112;

	static final int COMMAND_113 = 113;

	static final int COMMAND_114 = 114;

	static final int COMMAND_115 = 115;

	static final int COMMAND_116 = 116;

	static final int COMMAND_117 = 117;

	static final int COMMAND_118 = 118;

	static final int COMMAND_119 = 119;

	static final int COMMAND_120 = 120;

	static final int COMMAND_121 = 121;

	static final int COMMAND_122 = 122;

	static final int COMMAND_123 = 123;

	static final int COMMAND_124 = 124;

	static final int COMMAND_125 = 125;

	static final int COMMAND_126 = 126;

	static final int COMMAND_127 = 127;

	/**
	 * From COMMAND_128 on, a value narrowed to a Java byte turns negative: (byte) 128 is -128 and
	 * (byte) 200 is -56, so these codes keep their value only while held as int.
	 */
	static final int COMMAND_128 = 128;

	static final int COMMAND_129 = 129;

	static final int COMMAND_130 = 130;

	static final int COMMAND_131 = 131;

	static final int COMMAND_132 = 132;

	static final int COMMAND_133 = 133;

	static final int COMMAND_134 = 134;

	static final int COMMAND_135 = 135;

	static final int COMMAND_136 = 136;

	static final int COMMAND_137 = 137;

	static final int COMMAND_138 = 138;

	static final int COMMAND_139 = 139;

	static final int COMMAND_140 = 140;

	static final int COMMAND_141 = 141;

	static final int COMMAND_142 = 142;

	static final int COMMAND_143 = 143;

	static final int COMMAND_144 = 144;

	static final int COMMAND_145 = 145;

	static final int COMMAND_146 = 146;

	static final int COMMAND_147 = 147;

	static final int COMMAND_148 = 148;

	static final int COMMAND_149 = 149;

	static final int COMMAND_150 = 150;

	static final int COMMAND_151 = 151;

	static final int COMMAND_152 = 152;

	static final int COMMAND_153 = 153;

	static final int COMMAND_154 = 154;

	static final int COMMAND_155 = 155;

	static final int COMMAND_156 = 156;

	static final int COMMAND_157 = 157;

	static final int COMMAND_158 = 158;

	static final int COMMAND_159 = 159;

	static final int COMMAND_160 = 160;

	static final int COMMAND_161 = 161;

	static final int COMMAND_162 = 162;

	static final int COMMAND_163 = 163;

	static final int COMMAND_164 = 164;

	static final int COMMAND_165 = 165;

	static final int COMMAND_166 = 166;

	static final int COMMAND_167 = 167;

	static final int COMMAND_168 = 168;

	static final int COMMAND_169 = 169;

	static final int COMMAND_170 = 170;

	static final int COMMAND_171 = 171;

	static final int COMMAND_172 = 172;

	static final int COMMAND_173 = 173;

	static final int COMMAND_174 = 174;

	static final int COMMAND_175 = 175;

	static final int COMMAND_176 = 176;

	static final int COMMAND_177 = 177;

	static final int COMMAND_178 = 178;

	static final int COMMAND_179 = 179;

	static final int COMMAND_180 = 180;

	/**
	 * Values 181 to 184 have no constant; further gaps follow at 188 to 189, 198, 222, 234 to 239
	 * and 252.
	 */
	static final int COMMAND_185 = 185;

	static final int COMMAND_186 = 186;

	static final int COMMAND_187 = 187;

	static final int COMMAND_190 = 190;

	static final int COMMAND_191 = 191;

	static final int COMMAND_192 = 192;

	static final int COMMAND_193 = 193;

	static final int COMMAND_194 = 194;

	static final int COMMAND_195 = 195;

	static final int COMMAND_196 = 196;

	static final int COMMAND_197 = 197;

	static final int COMMAND_199 = 199;

	static final int COMMAND_200 = 200;

	static final int COMMAND_201 = 201;

	static final int COMMAND_202 = 202;

	static final int COMMAND_203 = 203;

	static final int COMMAND_204 = 204;

	static final int COMMAND_205 = 205;

	static final int COMMAND_206 = 206;

	static final int COMMAND_207 = 207;

	static final int COMMAND_208 = 208;

	static final int COMMAND_209 = 209;

	static final int COMMAND_210 = 210;

	static final int COMMAND_211 = 211;

	static final int COMMAND_212 = 212;

	static final int COMMAND_213 = 213;

	static final int COMMAND_214 = 214;

	static final int COMMAND_215 = 215;

	static final int COMMAND_216 = 216;

	static final int COMMAND_217 = 217;

	static final int COMMAND_218 = 218;

	static final int COMMAND_219 = 219;

	static final int COMMAND_220 = 220;

	static final int COMMAND_221 = 221;

	static final int COMMAND_223 = 223;

	static final int COMMAND_224 = 224;

	static final int COMMAND_225 = 225;

	static final int COMMAND_226 = 226;

	static final int COMMAND_227 = 227;

	static final int COMMAND_228 = 228;

	static final int COMMAND_229 = 229;

	static final int COMMAND_230 = 230;

	static final int COMMAND_231 = 231;

	static final int COMMAND_232 = 232;

	static final int COMMAND_233 = 233;

	static final int COMMAND_240 = 240;

	static final int COMMAND_241 = 241;

	static final int COMMAND_242 = 242;

	static final int COMMAND_243 = 243;

	static final int COMMAND_244 = 244;

	static final int COMMAND_245 = 245;

	static final int COMMAND_246 = 246;

	static final int COMMAND_247 = 247;

	static final int COMMAND_248 = 248;

	static final int COMMAND_249 = 249;

	static final int COMMAND_250 = 250;

	static final int COMMAND_251 = 251;

	static final int COMMAND_253 = 253;

	static final int COMMAND_254 = 254;

	static final int COMMAND_255 = 255;

	/**
	 * From COMMAND_256 on, the values exceed the unsigned byte range as well: (byte) 256 is 0, the
	 * same as (byte) COMMAND_0, and (byte) 271 is 15, the same as COMMAND_15.
	 */
	static final int COMMAND_256 = 256;

	static final int COMMAND_257 = 257;

	static final int COMMAND_258 = 258;

	static final int COMMAND_259 = 259;

	static final int COMMAND_260 = 260;

	static final int COMMAND_261 = 261;

	static final int COMMAND_262 = 262;

	static final int COMMAND_263 = 263;

	static final int COMMAND_264 = 264;

	static final int COMMAND_265 = 265;

	static final int COMMAND_266 = 266;

	static final int COMMAND_267 = 267;

	static final int COMMAND_268 = 268;

	static final int COMMAND_269 = 269;

	static final int COMMAND_270 = 270;

	static final int COMMAND_271 = 271;

	/**
	 * STATE_0 to STATE_2, MODE_0, MODE_1, FLAG_0 and FLAG_1 are byte values that reuse 0, 1 and 2;
	 * their types do not keep a state from comparing equal to a mode or a kind of the same value.
	 */
	static final byte STATE_0 = 0;

	static final byte STATE_1 = 1;

	static final byte STATE_2 = 2;

	static final byte MODE_0 = 0;

	static final byte MODE_1 = 1;

	static final byte FLAG_0 = 0;

	static final byte FLAG_1 = 1;

	/**
	 * OPTION_1 is the only int among these small codes; comparing it with a byte widens the byte,
	 * so 1 matches either way.
	 */
	static final int OPTION_1 = 1;

	/**
	 * Subcommand values skip 4: SUBCOMMAND_3 is followed by SUBCOMMAND_5.
	 */
	static final byte SUBCOMMAND_1 = 1;

	static final byte SUBCOMMAND_2 = 2;

	static final byte SUBCOMMAND_3 = 3;

	static final byte SUBCOMMAND_5 = 5;

	static final byte SUBCOMMAND_6 = 6;

	static final byte SUBCOMMAND_7 = 7;


	/**
	 * Each enum pairs a name with a fixed byte in its public value field; unlike the static fields
	 * above, that byte is read from the enum object at run time, so changing it here needs no
	 * recompilation of classes that read value.
	 */
	enum SegmentListCacheUpdateCode {
		/**
		 * Here the codes run 0x1 to 0x9 in declaration order, so value equals ordinal() + 1 for
		 * every constant; reordering the constants would change the ordinals but not the codes.
		 */
		ADD_TO_SEGMENTS((byte) 0x1),
		ADD_TO_DESCENDANT_SEGMENTS((byte) 0x2),
		ADD_ALL_TO_SEGMENTS((byte) 0x3),
		ADD_ALL_TO_DESCENDANT_SEGMENTS((byte) 0x4),
		REMOVE_ALL_FROM_SEGMENTS((byte) 0x5),
		REMOVE_ALL_FROM_DESCENDANT_SEGMENTS((byte) 0x6),
		REMOVE_FROM_SEGMENTS((byte) 0x7),
		REMOVE_FROM_DESCENDANT_SEGMENTS((byte) 0x8),
		REPLACE_IN_DESCENDANT_SEGMENTS((byte) 0x9);

		/**
		 * Reading value rather than ordinal() gives the declared code, which matters where codes
		 * and positions differ, as in ExternalIndexSecondaryCode.
		 */
		public final byte value;

		/**
		 * Enum constructors are implicitly private, so the only instances are the constants
		 * declared above.
		 */
		SegmentListCacheUpdateCode(final byte byteValue) {
			value = byteValue;
		}
	}

	/**
	 * Codes here are not contiguous: 0x4 and 0x6 to 0x9 are skipped.
	 */
	enum ExternalIndexSecondaryCode {
		NUMBER_OF_KEYS((byte) 0x1),
		NUMBER_OF_VALUES((byte) 0x2),
		STORAGE_SIZE((byte) 0x3),
		/**
		 * REMOVE_ALL_KEYS has ordinal() 3 but value 5, so its ordinal and its code differ by two.
		 */
		REMOVE_ALL_KEYS((byte) 0x5),
		/**
		 * INDEX_DEFINITION_HASH has ordinal() 4 and value 0xA, which is 10;
		 * DELETE_ALL_INDEX_ON_SEGMENT has ordinal() 5 and value 0xB, which is 11.
		 */
		INDEX_DEFINITION_HASH((byte) 0xA),
		DELETE_ALL_INDEX_ON_SEGMENT((byte) 0xB);

		public final byte value;

		ExternalIndexSecondaryCode(final byte byteValue) {
			value = byteValue;
		}
	}

	/**
	 * SEGMENTS is 0x1 and DESCENDANT_SEGMENTS 0x2, the same bytes as ADD_TO_SEGMENTS and
	 * ADD_TO_DESCENDANT_SEGMENTS, so a bare byte does not tell which enum it belongs to.
	 */
	enum SegmentListCacheTypeCode {
		SEGMENTS((byte) 0x1),
		DESCENDANT_SEGMENTS((byte) 0x2);

		public final byte value;

		SegmentListCacheTypeCode(final byte byteValue) {
			value = byteValue;
		}
	}
}
