/*
 * Computes an 8-bit CRC over single values, byte arrays, byte ranges and UTF-8 strings, keeping a
 * running register in each instance. Each instance picks one of two update paths when it is built:
 * a 256-entry lookup table shared by all instances, or an eight-round shift-and-XOR loop. Every
 * update overload ends in one of those two paths. Callers construct or reset, feed data with any
 * mix of update calls in the order it should count, then read get() or getHex(), which invert the
 * register without changing it. The static form_crc stands apart: it checksums a command, a
 * subcommand and a payload list with its own local table and returns the register uninverted.
 */
package ru.brineza.sapphire.debug.customadapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * CRC8 checksum calculation.
 * 
 * Use either the static lookup table or a bit by bit calculation of the checksum
 * using the defined polynomial (0x31, reflected 0x8C, as the table holds it).
 * 
 * Byte-wise CRC computation using the lookup table:
 * 
 *   CRC8 crc = new CRC8( true );
 *   crc.update( value );
 *   crc.update( value );
 *   short checksum = crc.get();
 */

@SuppressWarnings ( "unused" )

public final class CRC8 {

  // Applied after each right shift in the bit-by-bit path only. The lookup-table path never reads
  // it. A right-shifting register takes the polynomial 0x31 bit-reversed.
  private final static short      CRC8_POLYNOMIAL  = 140; //0x8C
  // Start value of the register, used by reset() and as the starting value in form_crc; a fresh
  // register makes get() return 0 ^ 0xff = 255.
  private final static short      CRC8_INIT_VALUE  = 0;
  // Filled once by the static initializer below, where entry 0 is never assigned and keeps Java's
  // default 0; after class initialization it is only read.
  private final static short[]    CRC8_LOOKUP_TABLE = new short[ 256 ];
  // Fixed per instance: true makes both single-value update overloads use the table lookup, false
  // the bit-by-bit loop.
  private final boolean           useLookupTable;
  // Running register, kept within 0..255 by both update paths; it holds the value before the final
  // inversion that get() applies.
  private short                   crc8;


  /**
   * Construct a CRC8 object using the lookup table. 
   */
  public CRC8() {

    // Defaults to the table path.
    this( true );
  }


  /**
   * Construct a CRC8 object, optionally calculating the checksum on the fly.
   * 
   * @param  use_lookup_table  whether or not to use the CRC8 lookup table
   */
  public CRC8( final boolean use_lookup_table ) {

    useLookupTable = use_lookup_table;

    // Puts the register at CRC8_INIT_VALUE, so a new instance starts in the same state as one that
    // has just been reset.
    this.reset();
  }


  // Discards everything fed so far so the instance can be reused for a new message, without
  // changing the chosen update path; it returns this so calls such as crc.reset().update(data)
  // chain.
  public CRC8 reset() {

    this.crc8 = CRC8_INIT_VALUE;

    return this;
  }


  static {

    // Static initializers run in textual order, so this block runs after the array allocation
    // above and before any instance can read the table. Indexes 1 to 255 are set here; index 0
    // stays 0, so a register of 0 fed a zero byte stays 0 on the table path.
    CRC8_LOOKUP_TABLE[   1 ] =  94;
    CRC8_LOOKUP_TABLE[   2 ] = 188;
    CRC8_LOOKUP_TABLE[   3 ] = 226;
    CRC8_LOOKUP_TABLE[   4 ] =  97;
    CRC8_LOOKUP_TABLE[   5 ] =  63;
    CRC8_LOOKUP_TABLE[   6 ] = 221;
    CRC8_LOOKUP_TABLE[   7 ] = 131;
    CRC8_LOOKUP_TABLE[   8 ] = 194;
    CRC8_LOOKUP_TABLE[   9 ] = 156;
    CRC8_LOOKUP_TABLE[  10 ] = 126;
    CRC8_LOOKUP_TABLE[  11 ] =  32;
    CRC8_LOOKUP_TABLE[  12 ] = 163;
    CRC8_LOOKUP_TABLE[  13 ] = 253;
    CRC8_LOOKUP_TABLE[  14 ] =  31;
    CRC8_LOOKUP_TABLE[  15 ] =  65;
    CRC8_LOOKUP_TABLE[  16 ] = 157;
    CRC8_LOOKUP_TABLE[  17 ] = 195;
    CRC8_LOOKUP_TABLE[  18 ] =  33;
    CRC8_LOOKUP_TABLE[  19 ] = 127;
    CRC8_LOOKUP_TABLE[  20 ] = 252;
    CRC8_LOOKUP_TABLE[  21 ] = 162;
    CRC8_LOOKUP_TABLE[  22 ] =  64;
    CRC8_LOOKUP_TABLE[  23 ] =  30;
    CRC8_LOOKUP_TABLE[  24 ] =  95;
    CRC8_LOOKUP_TABLE[  25 ] =   1;
    CRC8_LOOKUP_TABLE[  26 ] = 227;
    CRC8_LOOKUP_TABLE[  27 ] = 189;
    CRC8_LOOKUP_TABLE[  28 ] =  62;
    CRC8_LOOKUP_TABLE[  29 ] =  96;
    CRC8_LOOKUP_TABLE[  30 ] = 130;
    CRC8_LOOKUP_TABLE[  31 ] = 220;
    CRC8_LOOKUP_TABLE[  32 ] =  35;
    CRC8_LOOKUP_TABLE[  33 ] = 125;
    CRC8_LOOKUP_TABLE[  34 ] = 159;
    CRC8_LOOKUP_TABLE[  35 ] = 193;
    CRC8_LOOKUP_TABLE[  36 ] =  66;
    CRC8_LOOKUP_TABLE[  37 ] =  28;
    CRC8_LOOKUP_TABLE[  38 ] = 254;
    CRC8_LOOKUP_TABLE[  39 ] = 160;
    CRC8_LOOKUP_TABLE[  40 ] = 225;
    CRC8_LOOKUP_TABLE[  41 ] = 191;
    CRC8_LOOKUP_TABLE[  42 ] =  93;
    CRC8_LOOKUP_TABLE[  43 ] =   3;
    CRC8_LOOKUP_TABLE[  44 ] = 128;
    CRC8_LOOKUP_TABLE[  45 ] = 222;
    CRC8_LOOKUP_TABLE[  46 ] =  60;
    CRC8_LOOKUP_TABLE[  47 ] =  98;
    CRC8_LOOKUP_TABLE[  48 ] = 190;
    CRC8_LOOKUP_TABLE[  49 ] = 224;
    CRC8_LOOKUP_TABLE[  50 ] =   2;
    CRC8_LOOKUP_TABLE[  51 ] =  92;
    CRC8_LOOKUP_TABLE[  52 ] = 223;
    CRC8_LOOKUP_TABLE[  53 ] = 129;
    CRC8_LOOKUP_TABLE[  54 ] =  99;
    CRC8_LOOKUP_TABLE[  55 ] =  61;
    CRC8_LOOKUP_TABLE[  56 ] = 124;
    CRC8_LOOKUP_TABLE[  57 ] =  34;
    CRC8_LOOKUP_TABLE[  58 ] = 192;
    CRC8_LOOKUP_TABLE[  59 ] = 158;
    CRC8_LOOKUP_TABLE[  60 ] =  29;
    CRC8_LOOKUP_TABLE[  61 ] =  67;
    CRC8_LOOKUP_TABLE[  62 ] = 161;
    CRC8_LOOKUP_TABLE[  63 ] = 255;
    CRC8_LOOKUP_TABLE[  64 ] =  70;
    CRC8_LOOKUP_TABLE[  65 ] =  24;
    CRC8_LOOKUP_TABLE[  66 ] = 250;
    CRC8_LOOKUP_TABLE[  67 ] = 164;
    CRC8_LOOKUP_TABLE[  68 ] =  39;
    CRC8_LOOKUP_TABLE[  69 ] = 121;
    CRC8_LOOKUP_TABLE[  70 ] = 155;
    CRC8_LOOKUP_TABLE[  71 ] = 197;
    CRC8_LOOKUP_TABLE[  72 ] = 132;
    CRC8_LOOKUP_TABLE[  73 ] = 218;
    CRC8_LOOKUP_TABLE[  74 ] =  56;
    CRC8_LOOKUP_TABLE[  75 ] = 102;
    CRC8_LOOKUP_TABLE[  76 ] = 229;
    CRC8_LOOKUP_TABLE[  77 ] = 187;
    CRC8_LOOKUP_TABLE[  78 ] =  89;
    CRC8_LOOKUP_TABLE[  79 ] =   7;
    CRC8_LOOKUP_TABLE[  80 ] = 219;
    CRC8_LOOKUP_TABLE[  81 ] = 133;
    CRC8_LOOKUP_TABLE[  82 ] = 103;
    CRC8_LOOKUP_TABLE[  83 ] =  57;
    CRC8_LOOKUP_TABLE[  84 ] = 186;
    CRC8_LOOKUP_TABLE[  85 ] = 228;
    CRC8_LOOKUP_TABLE[  86 ] =   6;
    CRC8_LOOKUP_TABLE[  87 ] =  88;
    CRC8_LOOKUP_TABLE[  88 ] =  25;
    CRC8_LOOKUP_TABLE[  89 ] =  71;
    CRC8_LOOKUP_TABLE[  90 ] = 165;
    CRC8_LOOKUP_TABLE[  91 ] = 251;
    CRC8_LOOKUP_TABLE[  92 ] = 120;
    CRC8_LOOKUP_TABLE[  93 ] =  38;
    CRC8_LOOKUP_TABLE[  94 ] = 196;
    CRC8_LOOKUP_TABLE[  95 ] = 154;
    CRC8_LOOKUP_TABLE[  96 ] = 101;
    CRC8_LOOKUP_TABLE[  97 ] =  59;
    CRC8_LOOKUP_TABLE[  98 ] = 217;
    CRC8_LOOKUP_TABLE[  99 ] = 135;
    CRC8_LOOKUP_TABLE[ 100 ] =   4;
    CRC8_LOOKUP_TABLE[ 101 ] =  90;
    CRC8_LOOKUP_TABLE[ 102 ] = 184;
    CRC8_LOOKUP_TABLE[ 103 ] = 230;
    CRC8_LOOKUP_TABLE[ 104 ] = 167;
    CRC8_LOOKUP_TABLE[ 105 ] = 249;
    CRC8_LOOKUP_TABLE[ 106 ] =  27;
    CRC8_LOOKUP_TABLE[ 107 ] =  69;
    CRC8_LOOKUP_TABLE[ 108 ] = 198;
    CRC8_LOOKUP_TABLE[ 109 ] = 152;
    CRC8_LOOKUP_TABLE[ 110 ] = 122;
    CRC8_LOOKUP_TABLE[ 111 ] =  36;
    CRC8_LOOKUP_TABLE[ 112 ] = 248;
    CRC8_LOOKUP_TABLE[ 113 ] = 166;
    CRC8_LOOKUP_TABLE[ 114 ] =  68;
    CRC8_LOOKUP_TABLE[ 115 ] =  26;
    CRC8_LOOKUP_TABLE[ 116 ] = 153;
    CRC8_LOOKUP_TABLE[ 117 ] = 199;
    CRC8_LOOKUP_TABLE[ 118 ] =  37;
    CRC8_LOOKUP_TABLE[ 119 ] = 123;
    CRC8_LOOKUP_TABLE[ 120 ] =  58;
    CRC8_LOOKUP_TABLE[ 121 ] = 100;
    CRC8_LOOKUP_TABLE[ 122 ] = 134;
    CRC8_LOOKUP_TABLE[ 123 ] = 216;
    CRC8_LOOKUP_TABLE[ 124 ] =  91;
    CRC8_LOOKUP_TABLE[ 125 ] =   5;
    CRC8_LOOKUP_TABLE[ 126 ] = 231;
    CRC8_LOOKUP_TABLE[ 127 ] = 185;
    CRC8_LOOKUP_TABLE[ 128 ] = 140;
    CRC8_LOOKUP_TABLE[ 129 ] = 210;
    CRC8_LOOKUP_TABLE[ 130 ] =  48;
    CRC8_LOOKUP_TABLE[ 131 ] = 110;
    CRC8_LOOKUP_TABLE[ 132 ] = 237;
    CRC8_LOOKUP_TABLE[ 133 ] = 179;
    CRC8_LOOKUP_TABLE[ 134 ] =  81;
    CRC8_LOOKUP_TABLE[ 135 ] =  15;
    CRC8_LOOKUP_TABLE[ 136 ] =  78;
    CRC8_LOOKUP_TABLE[ 137 ] =  16;
    CRC8_LOOKUP_TABLE[ 138 ] = 242;
    CRC8_LOOKUP_TABLE[ 139 ] = 172;
    CRC8_LOOKUP_TABLE[ 140 ] =  47;
    CRC8_LOOKUP_TABLE[ 141 ] = 113;
    CRC8_LOOKUP_TABLE[ 142 ] = 147;
    CRC8_LOOKUP_TABLE[ 143 ] = 205;
    CRC8_LOOKUP_TABLE[ 144 ] =  17;
    CRC8_LOOKUP_TABLE[ 145 ] =  79;
    CRC8_LOOKUP_TABLE[ 146 ] = 173;
    CRC8_LOOKUP_TABLE[ 147 ] = 243;
    CRC8_LOOKUP_TABLE[ 148 ] = 112;
    CRC8_LOOKUP_TABLE[ 149 ] =  46;
    CRC8_LOOKUP_TABLE[ 150 ] = 204;
    CRC8_LOOKUP_TABLE[ 151 ] = 146;
    CRC8_LOOKUP_TABLE[ 152 ] = 211;
    CRC8_LOOKUP_TABLE[ 153 ] = 141;
    CRC8_LOOKUP_TABLE[ 154 ] = 111;
    CRC8_LOOKUP_TABLE[ 155 ] =  49;
    CRC8_LOOKUP_TABLE[ 156 ] = 178;
    CRC8_LOOKUP_TABLE[ 157 ] = 236;
    CRC8_LOOKUP_TABLE[ 158 ] =  14;
    CRC8_LOOKUP_TABLE[ 159 ] =  80;
    CRC8_LOOKUP_TABLE[ 160 ] = 175;
    CRC8_LOOKUP_TABLE[ 161 ] = 241;
    CRC8_LOOKUP_TABLE[ 162 ] =  19;
    CRC8_LOOKUP_TABLE[ 163 ] =  77;
    CRC8_LOOKUP_TABLE[ 164 ] = 206;
    CRC8_LOOKUP_TABLE[ 165 ] = 144;
    CRC8_LOOKUP_TABLE[ 166 ] = 114;
    CRC8_LOOKUP_TABLE[ 167 ] =  44;
    CRC8_LOOKUP_TABLE[ 168 ] = 109;
    CRC8_LOOKUP_TABLE[ 169 ] =  51;
    CRC8_LOOKUP_TABLE[ 170 ] = 209;
    CRC8_LOOKUP_TABLE[ 171 ] = 143;
    CRC8_LOOKUP_TABLE[ 172 ] =  12;
    CRC8_LOOKUP_TABLE[ 173 ] =  82;
    CRC8_LOOKUP_TABLE[ 174 ] = 176;
    CRC8_LOOKUP_TABLE[ 175 ] = 238;
    CRC8_LOOKUP_TABLE[ 176 ] =  50;
    CRC8_LOOKUP_TABLE[ 177 ] = 108;
    CRC8_LOOKUP_TABLE[ 178 ] = 142;
    CRC8_LOOKUP_TABLE[ 179 ] = 208;
    CRC8_LOOKUP_TABLE[ 180 ] =  83;
    CRC8_LOOKUP_TABLE[ 181 ] =  13;
    CRC8_LOOKUP_TABLE[ 182 ] = 239;
    CRC8_LOOKUP_TABLE[ 183 ] = 177;
    CRC8_LOOKUP_TABLE[ 184 ] = 240;
    CRC8_LOOKUP_TABLE[ 185 ] = 174;
    CRC8_LOOKUP_TABLE[ 186 ] =  76;
    CRC8_LOOKUP_TABLE[ 187 ] =  18;
    CRC8_LOOKUP_TABLE[ 188 ] = 145;
    CRC8_LOOKUP_TABLE[ 189 ] = 207;
    CRC8_LOOKUP_TABLE[ 190 ] =  45;
    CRC8_LOOKUP_TABLE[ 191 ] = 115;
    CRC8_LOOKUP_TABLE[ 192 ] = 202;
    CRC8_LOOKUP_TABLE[ 193 ] = 148;
    CRC8_LOOKUP_TABLE[ 194 ] = 118;
    CRC8_LOOKUP_TABLE[ 195 ] =  40;
    CRC8_LOOKUP_TABLE[ 196 ] = 171;
    CRC8_LOOKUP_TABLE[ 197 ] = 245;
    CRC8_LOOKUP_TABLE[ 198 ] =  23;
    CRC8_LOOKUP_TABLE[ 199 ] =  73;
    CRC8_LOOKUP_TABLE[ 200 ] =   8;
    CRC8_LOOKUP_TABLE[ 201 ] =  86;
    CRC8_LOOKUP_TABLE[ 202 ] = 180;
    CRC8_LOOKUP_TABLE[ 203 ] = 234;
    CRC8_LOOKUP_TABLE[ 204 ] = 105;
    CRC8_LOOKUP_TABLE[ 205 ] =  55;
    CRC8_LOOKUP_TABLE[ 206 ] = 213;
    CRC8_LOOKUP_TABLE[ 207 ] = 139;
    CRC8_LOOKUP_TABLE[ 208 ] =  87;
    CRC8_LOOKUP_TABLE[ 209 ] =   9;
    CRC8_LOOKUP_TABLE[ 210 ] = 235;
    CRC8_LOOKUP_TABLE[ 211 ] = 181;
    CRC8_LOOKUP_TABLE[ 212 ] =  54;
    CRC8_LOOKUP_TABLE[ 213 ] = 104;
    CRC8_LOOKUP_TABLE[ 214 ] = 138;
    CRC8_LOOKUP_TABLE[ 215 ] = 212;
    CRC8_LOOKUP_TABLE[ 216 ] = 149;
    CRC8_LOOKUP_TABLE[ 217 ] = 203;
    CRC8_LOOKUP_TABLE[ 218 ] =  41;
    CRC8_LOOKUP_TABLE[ 219 ] = 119;
    CRC8_LOOKUP_TABLE[ 220 ] = 244;
    CRC8_LOOKUP_TABLE[ 221 ] = 170;
    CRC8_LOOKUP_TABLE[ 222 ] =  72;
    CRC8_LOOKUP_TABLE[ 223 ] =  22;
    CRC8_LOOKUP_TABLE[ 224 ] = 233;
    CRC8_LOOKUP_TABLE[ 225 ] = 183;
    CRC8_LOOKUP_TABLE[ 226 ] =  85;
    CRC8_LOOKUP_TABLE[ 227 ] =  11;
    CRC8_LOOKUP_TABLE[ 228 ] = 136;
    CRC8_LOOKUP_TABLE[ 229 ] = 214;
    CRC8_LOOKUP_TABLE[ 230 ] =  52;
    CRC8_LOOKUP_TABLE[ 231 ] = 106;
    CRC8_LOOKUP_TABLE[ 232 ] =  43;
    CRC8_LOOKUP_TABLE[ 233 ] = 117;
    CRC8_LOOKUP_TABLE[ 234 ] = 151;
    CRC8_LOOKUP_TABLE[ 235 ] = 201;
    CRC8_LOOKUP_TABLE[ 236 ] =  74;
    CRC8_LOOKUP_TABLE[ 237 ] =  20;
    CRC8_LOOKUP_TABLE[ 238 ] = 246;
    CRC8_LOOKUP_TABLE[ 239 ] = 168;
    CRC8_LOOKUP_TABLE[ 240 ] = 116;
    CRC8_LOOKUP_TABLE[ 241 ] =  42;
    CRC8_LOOKUP_TABLE[ 242 ] = 200;
    CRC8_LOOKUP_TABLE[ 243 ] = 150;
    CRC8_LOOKUP_TABLE[ 244 ] =  21;
    CRC8_LOOKUP_TABLE[ 245 ] =  75;
    CRC8_LOOKUP_TABLE[ 246 ] = 169;
    CRC8_LOOKUP_TABLE[ 247 ] = 247;
    CRC8_LOOKUP_TABLE[ 248 ] = 182;
    CRC8_LOOKUP_TABLE[ 249 ] = 232;
    CRC8_LOOKUP_TABLE[ 250 ] =  10;
    CRC8_LOOKUP_TABLE[ 251 ] =  84;
    CRC8_LOOKUP_TABLE[ 252 ] = 215;
    CRC8_LOOKUP_TABLE[ 253 ] = 137;
    CRC8_LOOKUP_TABLE[ 254 ] = 107;
    CRC8_LOOKUP_TABLE[ 255 ] =  53;
  }


  // Only the low 8 bits of value are fed, because the cast drops the rest: update(256) has the
  // same effect as update(0), and update(-1) the same as update(255).
  public CRC8 update( final int value ) {

    // The byte is negative when bit 7 of the input is set (200 becomes -56), so each later use has
    // to mask with 0xff.
    final byte  bval  = (byte)value;
    
    // The bit-by-bit path returns early; the table lookup below runs only for an instance built
    // with the lookup table.
    if ( !useLookupTable ) {

      // The byte sign-extends before the XOR, and the compound assignment narrows the result back
      // to short.
      this.crc8 ^= bval;
      // Clears the sign-extension bits from the XOR. The register then stays within 0..255,
      // because right shifts and XOR with 140 never set a bit above bit 7.
      this.crc8 &= 0xff;

      // Eight rounds, one per input bit. Each round shifts right and XORs in the polynomial when
      // the bit shifted out was 1. Starting from 0 with value 1, the first round gives 0 ^ 140 =
      // 140.
      for ( int n = 0; n < 8; n++ ) {

        if ( ( this.crc8 & 0x1 ) == 0x1 ) {

          // On a short, >>= promotes to int and narrows back; since the register is non-negative
          // here, a zero always enters at bit 7.
          this.crc8 >>= 1;
          this.crc8 ^= CRC8_POLYNOMIAL;
        }
        else {

          this.crc8 >>= 1;
        }
      }

      // Returns this so calls chain, as in crc.update(a).update(b).
      return this;
    }

    // One table lookup stands in for the eight rounds. The index is the register XOR the input
    // byte, masked to 0..255 because a negative byte sign-extends; with register 0 and input 200,
    // the index is (0 ^ -56) & 0xff = 200.
    this.crc8 = CRC8_LOOKUP_TABLE[ ( this.crc8 ^ bval ) & 0xff ];

    return this;
  }


  // Same two paths as update(int) but with no cast, so each byte value from -128 to 127 reaches
  // one of the 256 indexes after masking; the array and String overloads all arrive here.
  public CRC8 update( final byte value ) {

    if ( !useLookupTable ) {

      // value sign-extends to int for the XOR; the mask on the next line clears the extra bits, as
      // in update(int).
      this.crc8 ^= value;
      this.crc8 &= 0xff;

      for ( int n = 0; n < 8; n++ ) {

        if ( ( this.crc8 & 0x1 ) == 0x1 ) {

          this.crc8 >>= 1;
          this.crc8 ^= CRC8_POLYNOMIAL;
        }
        else {

          this.crc8 >>= 1;
        }
      }
      return this;
    }

    // The mask keeps the index inside the 256-entry table even when value is negative.
    this.crc8 = CRC8_LOOKUP_TABLE[ ( this.crc8 ^ value ) & 0xff ];

    return this;
  }


  // Feeds data[offset] through data[offset + length - 1] in ascending order, one byte at a time. A
  // length of 0 or less leaves the register unchanged. A range past the end of the array throws
  // ArrayIndexOutOfBoundsException only after the bytes before it have already changed the
  // register.
  public CRC8 update( final byte[] data, final int offset, final int length ) {

    for ( int n = offset; n < offset + length; n++ ) {

      this.update( data[ n ] );
    }

    // Returns this so a range update can be chained with further updates.
    return this;
  }


  public CRC8 update( final byte[] data ) {

    // Covers the whole array; a null array throws NullPointerException at data.length before any
    // byte is fed.
    return this.update( data, 0, data.length );
  } 


  // Checksums the UTF-8 encoding rather than the chars, so a non-ASCII character feeds two to four
  // bytes; for example "é" feeds two.
  public CRC8 update( final String s ) {

    try {

      // Every Java platform is required to support UTF-8, so the checked exception is not expected
      // from this call.
      return this.update( s.getBytes( "UTF-8" ) );
    }
    catch ( final UnsupportedEncodingException e ) {

      // Rethrown unchecked, so callers of this overload need no try block or throws clause.
      throw new RuntimeException( e );
    }
  }


  // Reads without changing state, so it can be called between updates to get the checksum of the
  // data fed so far.
  public short get() {

    // The final XOR with 0xff inverts all eight bits, and because the register is 0..255 the
    // result is too; a fresh or reset instance returns 255.
    return (short)(this.crc8 ^ 0xff);
  }


  public String getHex() {

    // Always two uppercase hex digits because get() stays in 0..255: 255 gives "FF" and 10 gives
    // "0A".
    return String.format( "%02X", this.get() );
  }
  
  // для проверки чексиммы

  public static int  form_crc(int command, int subCommand, List<Integer> payload)
  {
      // Order matters: command, then subCommand, then the elements of payload. An empty payload
      // still checksums command and subCommand.
      List<Integer> list = new ArrayList<Integer>();
      // Each element is used as a whole int, not cut to a byte as update(int) does, so every
      // element has to be in 0..255.
      list.add(command);
      list.add(subCommand);
      // A null payload throws NullPointerException here; an empty one adds nothing.
      list.addAll(payload);

      // A separate local int table, filled entry by entry on each call. The method reads neither
      // CRC8_LOOKUP_TABLE nor any instance state, so it needs no CRC8 object.
      final int[] crc8_lookup_table = new int[ 256 ];

            // Entry 0 is left at its default 0, as in the static table.
            crc8_lookup_table[ 1 ] = 94;
            crc8_lookup_table[ 2 ] = 188;
            crc8_lookup_table[ 3 ] = 226;
            crc8_lookup_table[ 4 ] = 97;
            crc8_lookup_table[ 5 ] = 63;
            crc8_lookup_table[ 6 ] = 221;
            crc8_lookup_table[ 7 ] = 131;
            crc8_lookup_table[ 8 ] = 194;
            crc8_lookup_table[ 9 ] = 156;
            crc8_lookup_table[ 10 ] = 126;
            crc8_lookup_table[ 11 ] = 32;
            crc8_lookup_table[ 12 ] = 163;
            crc8_lookup_table[ 13 ] = 253;
            crc8_lookup_table[ 14 ] = 31;
            crc8_lookup_table[ 15 ] = 65;
            crc8_lookup_table[ 16 ] = 157;
            crc8_lookup_table[ 17 ] = 195;
            crc8_lookup_table[ 18 ] = 33;
            crc8_lookup_table[ 19 ] = 127;
            crc8_lookup_table[ 20 ] = 252;
            crc8_lookup_table[ 21 ] = 162;
            crc8_lookup_table[ 22 ] = 64;
            crc8_lookup_table[ 23 ] = 30;
            crc8_lookup_table[ 24 ] = 95;
            crc8_lookup_table[ 25 ] = 1;
            crc8_lookup_table[ 26 ] = 227;
            crc8_lookup_table[ 27 ] = 189;
            crc8_lookup_table[ 28 ] = 62;
            crc8_lookup_table[ 29 ] = 96;
            crc8_lookup_table[ 30 ] = 130;
            crc8_lookup_table[ 31 ] = 220;
            crc8_lookup_table[ 32 ] = 35;
            crc8_lookup_table[ 33 ] = 125;
            crc8_lookup_table[ 34 ] = 159;
            crc8_lookup_table[ 35 ] = 193;
            crc8_lookup_table[ 36 ] = 66;
            crc8_lookup_table[ 37 ] = 28;
            crc8_lookup_table[ 38 ] = 254;
            crc8_lookup_table[ 39 ] = 160;
            crc8_lookup_table[ 40 ] = 225;
            crc8_lookup_table[ 41 ] = 191;
            crc8_lookup_table[ 42 ] = 93;
            crc8_lookup_table[ 43 ] = 3;
            crc8_lookup_table[ 44 ] = 128;
            crc8_lookup_table[ 45 ] = 222;
            crc8_lookup_table[ 46 ] = 60;
            crc8_lookup_table[ 47 ] = 98;
            crc8_lookup_table[ 48 ] = 190;
            crc8_lookup_table[ 49 ] = 224;
            crc8_lookup_table[ 50 ] = 2;
            crc8_lookup_table[ 51 ] = 92;
            crc8_lookup_table[ 52 ] = 223;
            crc8_lookup_table[ 53 ] = 129;
            crc8_lookup_table[ 54 ] = 99;
            crc8_lookup_table[ 55 ] = 61;
            crc8_lookup_table[ 56 ] = 124;
            crc8_lookup_table[ 57 ] = 34;
            crc8_lookup_table[ 58 ] = 192;
            crc8_lookup_table[ 59 ] = 158;
            crc8_lookup_table[ 60 ] = 29;
            crc8_lookup_table[ 61 ] = 67;
            crc8_lookup_table[ 62 ] = 161;
            crc8_lookup_table[ 63 ] = 255;
            crc8_lookup_table[ 64 ] = 70;
            crc8_lookup_table[ 65 ] = 24;
            crc8_lookup_table[ 66 ] = 250;
            crc8_lookup_table[ 67 ] = 164;
            crc8_lookup_table[ 68 ] = 39;
            crc8_lookup_table[ 69 ] = 121;
            crc8_lookup_table[ 70 ] = 155;
            crc8_lookup_table[ 71 ] = 197;
            crc8_lookup_table[ 72 ] = 132;
            crc8_lookup_table[ 73 ] = 218;
            crc8_lookup_table[ 74 ] = 56;
            crc8_lookup_table[ 75 ] = 102;
            crc8_lookup_table[ 76 ] = 229;
            crc8_lookup_table[ 77 ] = 187;
            crc8_lookup_table[ 78 ] = 89;
            crc8_lookup_table[ 79 ] = 7;
            crc8_lookup_table[ 80 ] = 219;
            crc8_lookup_table[ 81 ] = 133;
            crc8_lookup_table[ 82 ] = 103;
            crc8_lookup_table[ 83 ] = 57;
            crc8_lookup_table[ 84 ] = 186;
            crc8_lookup_table[ 85 ] = 228;
            crc8_lookup_table[ 86 ] = 6;
            crc8_lookup_table[ 87 ] = 88;
            crc8_lookup_table[ 88 ] = 25;
            crc8_lookup_table[ 89 ] = 71;
            crc8_lookup_table[ 90 ] = 165;
            crc8_lookup_table[ 91 ] = 251;
            crc8_lookup_table[ 92 ] = 120;
            crc8_lookup_table[ 93 ] = 38;
            crc8_lookup_table[ 94 ] = 196;
            crc8_lookup_table[ 95 ] = 154;
            crc8_lookup_table[ 96 ] = 101;
            crc8_lookup_table[ 97 ] = 59;
            crc8_lookup_table[ 98 ] = 217;
            crc8_lookup_table[ 99 ] = 135;
            crc8_lookup_table[ 100 ] = 4;
            crc8_lookup_table[ 101 ] = 90;
            crc8_lookup_table[ 102 ] = 184;
            crc8_lookup_table[ 103 ] = 230;
            crc8_lookup_table[ 104 ] = 167;
            crc8_lookup_table[ 105 ] = 249;
            crc8_lookup_table[ 106 ] = 27;
            crc8_lookup_table[ 107 ] = 69;
            crc8_lookup_table[ 108 ] = 198;
            crc8_lookup_table[ 109 ] = 152;
            crc8_lookup_table[ 110 ] = 122;
            crc8_lookup_table[ 111 ] = 36;
            crc8_lookup_table[ 112 ] = 248;
            crc8_lookup_table[ 113 ] = 166;
            crc8_lookup_table[ 114 ] = 68;
            crc8_lookup_table[ 115 ] = 26;
            crc8_lookup_table[ 116 ] = 153;
            crc8_lookup_table[ 117 ] = 199;
            crc8_lookup_table[ 118 ] = 37;
            crc8_lookup_table[ 119 ] = 123;
            crc8_lookup_table[ 120 ] = 58;
            crc8_lookup_table[ 121 ] = 100;
            crc8_lookup_table[ 122 ] = 134;
            crc8_lookup_table[ 123 ] = 216;
            crc8_lookup_table[ 124 ] = 91;
            crc8_lookup_table[ 125 ] = 5;
            crc8_lookup_table[ 126 ] = 231;
            crc8_lookup_table[ 127 ] = 185;
            crc8_lookup_table[ 128 ] = 140;
            crc8_lookup_table[ 129 ] = 210;
            crc8_lookup_table[ 130 ] = 48;
            crc8_lookup_table[ 131 ] = 110;
            crc8_lookup_table[ 132 ] = 237;
            crc8_lookup_table[ 133 ] = 179;
            crc8_lookup_table[ 134 ] = 81;
            crc8_lookup_table[ 135 ] = 15;
            crc8_lookup_table[ 136 ] = 78;
            crc8_lookup_table[ 137 ] = 16;
            crc8_lookup_table[ 138 ] = 242;
            crc8_lookup_table[ 139 ] = 172;
            crc8_lookup_table[ 140 ] = 47;
            crc8_lookup_table[ 141 ] = 113;
            crc8_lookup_table[ 142 ] = 147;
            crc8_lookup_table[ 143 ] = 205;
            crc8_lookup_table[ 144 ] = 17;
            crc8_lookup_table[ 145 ] = 79;
            crc8_lookup_table[ 146 ] = 173;
            crc8_lookup_table[ 147 ] = 243;
            crc8_lookup_table[ 148 ] = 112;
            crc8_lookup_table[ 149 ] = 46;
            crc8_lookup_table[ 150 ] = 204;
            crc8_lookup_table[ 151 ] = 146;
            crc8_lookup_table[ 152 ] = 211;
            crc8_lookup_table[ 153 ] = 141;
            crc8_lookup_table[ 154 ] = 111;
            crc8_lookup_table[ 155 ] = 49;
            crc8_lookup_table[ 156 ] = 178;
            crc8_lookup_table[ 157 ] = 236;
            crc8_lookup_table[ 158 ] = 14;
            crc8_lookup_table[ 159 ] = 80;
            crc8_lookup_table[ 160 ] = 175;
            crc8_lookup_table[ 161 ] = 241;
            crc8_lookup_table[ 162 ] = 19;
            crc8_lookup_table[ 163 ] = 77;
            crc8_lookup_table[ 164 ] = 206;
            crc8_lookup_table[ 165 ] = 144;
            crc8_lookup_table[ 166 ] = 114;
            crc8_lookup_table[ 167 ] = 44;
            crc8_lookup_table[ 168 ] = 109;
            crc8_lookup_table[ 169 ] = 51;
            crc8_lookup_table[ 170 ] = 209;
            crc8_lookup_table[ 171 ] = 143;
            crc8_lookup_table[ 172 ] = 12;
            crc8_lookup_table[ 173 ] = 82;
            crc8_lookup_table[ 174 ] = 176;
            crc8_lookup_table[ 175 ] = 238;
            crc8_lookup_table[ 176 ] = 50;
            crc8_lookup_table[ 177 ] = 108;
            crc8_lookup_table[ 178 ] = 142;
            crc8_lookup_table[ 179 ] = 208;
            crc8_lookup_table[ 180 ] = 83;
            crc8_lookup_table[ 181 ] = 13;
            crc8_lookup_table[ 182 ] = 239;
            crc8_lookup_table[ 183 ] = 177;
            crc8_lookup_table[ 184 ] = 240;
            crc8_lookup_table[ 185 ] = 174;
            crc8_lookup_table[ 186 ] = 76;
            crc8_lookup_table[ 187 ] = 18;
            crc8_lookup_table[ 188 ] = 145;
            crc8_lookup_table[ 189 ] = 207;
            crc8_lookup_table[ 190 ] = 45;
            crc8_lookup_table[ 191 ] = 115;
            crc8_lookup_table[ 192 ] = 202;
            crc8_lookup_table[ 193 ] = 148;
            crc8_lookup_table[ 194 ] = 118;
            crc8_lookup_table[ 195 ] = 40;
            crc8_lookup_table[ 196 ] = 171;
            crc8_lookup_table[ 197 ] = 245;
            crc8_lookup_table[ 198 ] = 23;
            crc8_lookup_table[ 199 ] = 73;
            crc8_lookup_table[ 200 ] = 8;
            crc8_lookup_table[ 201 ] = 86;
            crc8_lookup_table[ 202 ] = 180;
            crc8_lookup_table[ 203 ] = 234;
            crc8_lookup_table[ 204 ] = 105;
            crc8_lookup_table[ 205 ] = 55;
            crc8_lookup_table[ 206 ] = 213;
            crc8_lookup_table[ 207 ] = 139;
            crc8_lookup_table[ 208 ] = 87;
            crc8_lookup_table[ 209 ] = 9;
            crc8_lookup_table[ 210 ] = 235;
            crc8_lookup_table[ 211 ] = 181;
            crc8_lookup_table[ 212 ] = 54;
            crc8_lookup_table[ 213 ] = 104;
            crc8_lookup_table[ 214 ] = 138;
            crc8_lookup_table[ 215 ] = 212;
            crc8_lookup_table[ 216 ] = 149;
            crc8_lookup_table[ 217 ] = 203;
            crc8_lookup_table[ 218 ] = 41;
            crc8_lookup_table[ 219 ] = 119;
            crc8_lookup_table[ 220 ] = 244;
            crc8_lookup_table[ 221 ] = 170;
            crc8_lookup_table[ 222 ] = 72;
            crc8_lookup_table[ 223 ] = 22;
            crc8_lookup_table[ 224 ] = 233;
            crc8_lookup_table[ 225 ] = 183;
            crc8_lookup_table[ 226 ] = 85;
            crc8_lookup_table[ 227 ] = 11;
            crc8_lookup_table[ 228 ] = 136;
            crc8_lookup_table[ 229 ] = 214;
            crc8_lookup_table[ 230 ] = 52;
            crc8_lookup_table[ 231 ] = 106;
            crc8_lookup_table[ 232 ] = 43;
            crc8_lookup_table[ 233 ] = 117;
            crc8_lookup_table[ 234 ] = 151;
            crc8_lookup_table[ 235 ] = 201;
            crc8_lookup_table[ 236 ] = 74;
            crc8_lookup_table[ 237 ] = 20;
            crc8_lookup_table[ 238 ] = 246;
            crc8_lookup_table[ 239 ] = 168;
            crc8_lookup_table[ 240 ] = 116;
            crc8_lookup_table[ 241 ] = 42;
            crc8_lookup_table[ 242 ] = 200;
            crc8_lookup_table[ 243 ] = 150;
            crc8_lookup_table[ 244 ] = 21;
            crc8_lookup_table[ 245 ] = 75;
            crc8_lookup_table[ 246 ] = 169;
            crc8_lookup_table[ 247 ] = 247;
            crc8_lookup_table[ 248 ] = 182;
            crc8_lookup_table[ 249 ] = 232;
            crc8_lookup_table[ 250 ] = 10;
            crc8_lookup_table[ 251 ] = 84;
            crc8_lookup_table[ 252 ] = 215;
            crc8_lookup_table[ 253 ] = 137;
            crc8_lookup_table[ 254 ] = 107;
            crc8_lookup_table[ 255 ] = 53;

            // Starts from the same value reset() uses, widened to int.
            int crc8_value = CRC8_INIT_VALUE;

            // Each element is auto-unboxed, so a null element throws NullPointerException.
            for (int i=0;i<list.size();i++)
            {
                // There is no & 0xff mask: the register read from the table is in 0..255, so the
                // index stays in range only while every element is too. An element of 256 or a
                // negative element throws ArrayIndexOutOfBoundsException. With command 1, the
                // first step gives crc8_value = table[0 ^ 1] = 94.
                crc8_value = crc8_lookup_table[crc8_value^list.get(i)];
            }

            // Unlike get(), the result is returned as the raw register, not XORed with 0xff.
            return crc8_value;

  }
}
