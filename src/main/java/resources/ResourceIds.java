/*
 * Supplies fixed numbers to the rest of the program through two kinds of public static final
 * members: int constants holding small values from 0 to 71, and int arrays holding between zero
 * and 134 larger numbers each. The class has no methods and no non-final fields, so all of its
 * state is set once when the class initializes and is then read directly by callers. Nothing here
 * ties a given index constant to a given array. The only link the code shows is that an index can
 * be used only with an array longer than its value, and that each array's entry order decides
 * which value an index reaches.
 */
package resources;

/**
 * Attribute indices and styleable attribute id arrays of the app's resources.
 */
public final class ResourceIds {
  /**
   * Each int constant here is a compile-time constant, so javac copies its value into every class
   * that reads it. Changing a value in this file therefore has no effect on a caller until that
   * caller is recompiled as well; until then it keeps using the old number. The uppercase names
   * ending in 0 climb by one letter at a time, from ID_A0 = 7 to ID_Z0 = 32.
   */
  public static final int ID_A0 = 7;
  
  /**
   * Many names in this class share a value; here ID_A2 and ID_A5 are both 5. Since duplicate case
   * labels do not compile, a switch cannot give two equal constants such as these separate
   * branches. Only one of them can appear as a label, and that branch then catches the other as
   * well.
   */
  public static final int ID_A2 = 5;
  
  public static final int ID_A5 = 5;
  
  /**
   * This starts the highest run of values. Lowercase ID_e6..ID_z6 cover 19..40, uppercase
   * ID_A6..ID_S6 continue with 41..59, ID_T6 then jumps to 62, ID_U6..ID_Z6 fill 63..68, and
   * ID_a7..ID_c7 end the run at 69..71. An index of 68, as ID_Z6 holds, is in range only for an
   * array with at least 69 entries.
   */
  public static final int ID_A6 = 41;
  
  public static final int ID_B0 = 8;
  
  public static final int ID_B2 = 6;
  
  public static final int ID_B5 = 6;
  
  public static final int ID_B6 = 42;
  
  public static final int ID_C0 = 9;
  
  public static final int ID_C2 = 7;
  
  /**
   * Zero addresses the first slot, so it is in range for every non-empty array. STYLEABLE_d and
   * STYLEABLE_z are empty, however, so reading even index 0 from either of them throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int ID_C3 = 0;
  
  public static final int ID_C5 = 7;
  
  public static final int ID_C6 = 43;
  
  public static final int ID_D0 = 10;
  
  public static final int ID_D2 = 8;
  
  public static final int ID_D3 = 1;
  
  /**
   * The names ending in 4 form short runs that restart at zero. ID_D4 and ID_H4 are both 0,
   * ID_I4..ID_Q4 rise from 1 to 9, ID_T4..ID_X4 hold 2..6, ID_a4..ID_d4 hold 1..4, and ID_x4 is 0
   * again. The letters E, F and G have no ID_*4 constant at all.
   */
  public static final int ID_D4 = 0;
  
  public static final int ID_D5 = 8;
  
  public static final int ID_D6 = 44;
  
  public static final int ID_E0 = 11;
  
  public static final int ID_E2 = 9;
  
  public static final int ID_E3 = 2;
  
  public static final int ID_E5 = 9;
  
  public static final int ID_E6 = 45;
  
  public static final int ID_F0 = 12;
  
  public static final int ID_F2 = 10;
  
  public static final int ID_F3 = 3;
  
  public static final int ID_F5 = 10;
  
  public static final int ID_F6 = 46;
  
  public static final int ID_G0 = 13;
  
  public static final int ID_G2 = 11;
  
  /**
   * The run of uppercase names ending in 5 does not rise by one at every step. ID_F5 is 10, ID_G5
   * jumps to 12 and ID_H5 to 14, so 11 and 13 are never reached from this run. A second run, ID_L5
   * = 0 through ID_Z5 = 14, does cover those values.
   */
  public static final int ID_G5 = 12;
  
  public static final int ID_G6 = 47;
  
  /**
   * The single-letter names form three separate runs, each climbing by one per letter. ID_H..ID_O
   * hold 1..8, ID_S..ID_Z hold 0..7, ID_l..ID_t hold 0..8, and ID_w..ID_y hold 0..2. As a result,
   * ID_S and ID_l are both 0, and ID_Z and ID_N are both 7.
   */
  public static final int ID_H = 1;
  
  public static final int ID_H0 = 14;
  
  public static final int ID_H2 = 12;
  
  public static final int ID_H3 = 0;
  
  public static final int ID_H4 = 0;
  
  public static final int ID_H5 = 14;
  
  public static final int ID_H6 = 48;
  
  public static final int ID_I = 2;
  
  public static final int ID_I0 = 15;
  
  public static final int ID_I2 = 13;
  
  public static final int ID_I3 = 1;
  
  public static final int ID_I4 = 1;
  
  public static final int ID_I6 = 49;
  
  public static final int ID_J = 3;
  
  public static final int ID_J0 = 16;
  
  /**
   * The names ending in 1 use small counters that restart often. ID_J1 and ID_K1 are 0 and 1,
   * ID_S1..ID_U1 are 0..2, ID_k1..ID_m1 are 0..2, ID_o1 and ID_p1 are 0 and 1, and ID_r1..ID_t1
   * are 0..2. The largest of them, 2, is in range only for arrays with at least three entries.
   */
  public static final int ID_J1 = 0;
  
  public static final int ID_J2 = 14;
  
  public static final int ID_J4 = 2;
  
  public static final int ID_J5 = 0;
  
  public static final int ID_J6 = 50;
  
  public static final int ID_K = 4;
  
  public static final int ID_K0 = 17;
  
  public static final int ID_K1 = 1;
  
  public static final int ID_K2 = 15;
  
  public static final int ID_K3 = 0;
  
  public static final int ID_K4 = 3;
  
  public static final int ID_K6 = 51;
  
  public static final int ID_L = 5;
  
  public static final int ID_L0 = 18;
  
  public static final int ID_L2 = 16;
  
  public static final int ID_L3 = 1;
  
  public static final int ID_L4 = 4;
  
  public static final int ID_L5 = 0;
  
  public static final int ID_L6 = 52;
  
  public static final int ID_M = 6;
  
  public static final int ID_M0 = 19;
  
  /**
   * ID_L2 is 16, and ID_M2 then jumps to 19, skipping 17 and 18; ID_N2 and ID_O2 follow with 20
   * and 21. After that, ID_Q2 starts again at 0. ID_M2 also equals ID_M0, which belongs to the
   * A0..Z0 run.
   */
  public static final int ID_M2 = 19;
  
  public static final int ID_M4 = 5;
  
  public static final int ID_M5 = 1;
  
  public static final int ID_M6 = 53;
  
  public static final int ID_N = 7;
  
  public static final int ID_N0 = 20;
  
  public static final int ID_N1 = 0;
  
  public static final int ID_N2 = 20;
  
  public static final int ID_N4 = 6;
  
  public static final int ID_N5 = 2;
  
  public static final int ID_N6 = 54;
  
  public static final int ID_O = 8;
  
  public static final int ID_O0 = 21;
  
  public static final int ID_O2 = 21;
  
  public static final int ID_O3 = 0;
  
  public static final int ID_O4 = 7;
  
  public static final int ID_O5 = 3;
  
  public static final int ID_O6 = 55;
  
  /**
   * ID_P0 = 22 keeps the uppercase run ending in 0 unbroken. The lowercase run beside it behaves
   * differently: ID_a0..ID_n0 cover 8..21 and ID_o0 then jumps to 23, so 22 is reached only
   * through this uppercase name.
   */
  public static final int ID_P0 = 22;
  
  public static final int ID_P3 = 1;
  
  public static final int ID_P4 = 8;
  
  public static final int ID_P5 = 4;
  
  public static final int ID_P6 = 56;
  
  public static final int ID_Q0 = 23;
  
  public static final int ID_Q2 = 0;
  
  public static final int ID_Q3 = 2;
  
  public static final int ID_Q4 = 9;
  
  public static final int ID_Q5 = 5;
  
  public static final int ID_Q6 = 57;
  
  public static final int ID_R0 = 24;
  
  public static final int ID_R2 = 1;
  
  public static final int ID_R5 = 6;
  
  public static final int ID_R6 = 58;
  
  public static final int ID_S = 0;
  
  public static final int ID_S0 = 25;
  
  public static final int ID_S1 = 0;
  
  public static final int ID_S2 = 2;
  
  public static final int ID_S3 = 0;
  
  public static final int ID_S5 = 7;
  
  public static final int ID_S6 = 59;
  
  public static final int ID_T = 1;
  
  public static final int ID_T0 = 26;
  
  public static final int ID_T1 = 1;
  
  public static final int ID_T2 = 3;
  
  public static final int ID_T3 = 1;
  
  public static final int ID_T4 = 2;
  
  public static final int ID_T5 = 8;
  
  /**
   * Here the run of names ending in 6 skips two values: ID_S6 is 59 and ID_T6 is 62. No constant
   * in the class holds 60 or 61.
   */
  public static final int ID_T6 = 62;
  
  public static final int ID_U = 2;
  
  public static final int ID_U0 = 27;
  
  public static final int ID_U1 = 2;
  
  public static final int ID_U3 = 2;
  
  public static final int ID_U4 = 3;
  
  public static final int ID_U5 = 9;
  
  public static final int ID_U6 = 63;
  
  public static final int ID_V = 3;
  
  public static final int ID_V0 = 28;
  
  public static final int ID_V2 = 1;
  
  public static final int ID_V4 = 4;
  
  public static final int ID_V5 = 10;
  
  public static final int ID_V6 = 64;
  
  public static final int ID_W = 4;
  
  public static final int ID_W0 = 29;
  
  public static final int ID_W2 = 2;
  
  public static final int ID_W3 = 0;
  
  public static final int ID_W4 = 5;
  
  public static final int ID_W5 = 11;
  
  public static final int ID_W6 = 65;
  
  public static final int ID_X = 5;
  
  public static final int ID_X0 = 30;
  
  public static final int ID_X2 = 3;
  
  public static final int ID_X3 = 1;
  
  public static final int ID_X4 = 6;
  
  public static final int ID_X5 = 12;
  
  public static final int ID_X6 = 66;
  
  public static final int ID_Y = 6;
  
  public static final int ID_Y0 = 31;
  
  public static final int ID_Y2 = 4;
  
  public static final int ID_Y5 = 13;
  
  public static final int ID_Y6 = 67;
  
  public static final int ID_Z = 7;
  
  public static final int ID_Z0 = 32;
  
  public static final int ID_Z2 = 6;
  
  public static final int ID_Z3 = 0;
  
  public static final int ID_Z5 = 14;
  
  public static final int ID_Z6 = 68;
  
  public static final int ID_a0 = 8;
  
  /**
   * The lowercase names ending in 1 carry on directly from ID_Z0 = 32. ID_a1..ID_e1 hold 33..37,
   * ID_f1 jumps to 39, and ID_g1 and ID_h1 end the run at 40 and 41. An index of 41 is the last
   * slot of the 42-entry STYLEABLE_t0 and goes past the end of any shorter array.
   */
  public static final int ID_a1 = 33;
  
  public static final int ID_a3 = 7;
  
  public static final int ID_a4 = 1;
  
  public static final int ID_a6 = 15;
  
  public static final int ID_a7 = 69;
  
  public static final int ID_b0 = 9;
  
  public static final int ID_b1 = 34;
  
  public static final int ID_b3 = 8;
  
  public static final int ID_b4 = 2;
  
  public static final int ID_b5 = 0;
  
  public static final int ID_b6 = 16;
  
  public static final int ID_b7 = 70;
  
  public static final int ID_c0 = 10;
  
  public static final int ID_c1 = 35;
  
  public static final int ID_c3 = 9;
  
  public static final int ID_c4 = 3;
  
  public static final int ID_c5 = 1;
  
  public static final int ID_c6 = 17;
  
  public static final int ID_c7 = 71;
  
  public static final int ID_d0 = 11;
  
  public static final int ID_d1 = 36;
  
  public static final int ID_d4 = 4;
  
  public static final int ID_d5 = 2;
  
  public static final int ID_d6 = 18;
  
  public static final int ID_e0 = 12;
  
  public static final int ID_e1 = 37;
  
  public static final int ID_e3 = 0;
  
  public static final int ID_e5 = 3;
  
  public static final int ID_e6 = 19;
  
  /**
   * ID_e7, ID_f7 and ID_g7 hold 0, 1 and 2, while ID_a7..ID_c7 above hold 69..71. Names ending in
   * the same digit therefore do not form a single series, and an index cannot be worked out from
   * its name.
   */
  public static final int ID_e7 = 0;
  
  public static final int ID_f0 = 13;
  
  public static final int ID_f1 = 39;
  
  public static final int ID_f3 = 1;
  
  public static final int ID_f5 = 4;
  
  public static final int ID_f6 = 20;
  
  public static final int ID_f7 = 1;
  
  public static final int ID_g0 = 14;
  
  public static final int ID_g1 = 40;
  
  public static final int ID_g3 = 2;
  
  public static final int ID_g5 = 5;
  
  public static final int ID_g6 = 21;
  
  public static final int ID_g7 = 2;
  
  public static final int ID_h0 = 15;
  
  public static final int ID_h1 = 41;
  
  public static final int ID_h3 = 3;
  
  public static final int ID_h5 = 6;
  
  public static final int ID_h6 = 22;
  
  public static final int ID_i0 = 16;
  
  public static final int ID_i3 = 4;
  
  public static final int ID_i5 = 7;
  
  public static final int ID_i6 = 23;
  
  public static final int ID_j0 = 17;
  
  public static final int ID_j3 = 5;
  
  public static final int ID_j5 = 8;
  
  public static final int ID_j6 = 24;
  
  public static final int ID_k0 = 18;
  
  public static final int ID_k1 = 0;
  
  public static final int ID_k3 = 6;
  
  public static final int ID_k5 = 9;
  
  public static final int ID_k6 = 25;
  
  public static final int ID_l = 0;
  
  public static final int ID_l0 = 19;
  
  public static final int ID_l1 = 1;
  
  public static final int ID_l3 = 7;
  
  public static final int ID_l6 = 26;
  
  public static final int ID_m = 1;
  
  public static final int ID_m0 = 20;
  
  public static final int ID_m1 = 2;
  
  public static final int ID_m3 = 8;
  
  public static final int ID_m6 = 27;
  
  public static final int ID_n = 2;
  
  public static final int ID_n0 = 21;
  
  public static final int ID_n3 = 9;
  
  public static final int ID_n6 = 28;
  
  public static final int ID_o = 3;
  
  /**
   * ID_o0 is 23 because the lowercase run ending in 0 leaves out 22 after ID_n0 = 21.
   */
  public static final int ID_o0 = 23;
  
  public static final int ID_o1 = 0;
  
  public static final int ID_o2 = 0;
  
  public static final int ID_o6 = 29;
  
  public static final int ID_p = 4;
  
  public static final int ID_p1 = 1;
  
  public static final int ID_p2 = 1;
  
  public static final int ID_p6 = 30;
  
  public static final int ID_q = 5;
  
  public static final int ID_q2 = 2;
  
  public static final int ID_q3 = 0;
  
  public static final int ID_q6 = 31;
  
  public static final int ID_r = 6;
  
  public static final int ID_r1 = 0;
  
  public static final int ID_r2 = 3;
  
  public static final int ID_r3 = 1;
  
  public static final int ID_r6 = 32;
  
  public static final int ID_s = 7;
  
  public static final int ID_s1 = 1;
  
  public static final int ID_s2 = 4;
  
  public static final int ID_s3 = 2;
  
  public static final int ID_s6 = 33;
  
  public static final int ID_t = 8;
  
  public static final int ID_t1 = 2;
  
  public static final int ID_t2 = 5;
  
  public static final int ID_t3 = 3;
  
  public static final int ID_t6 = 34;
  
  /**
   * ID_u0 and ID_v0 start a fresh count at 0 and 1, apart from the ID_a0..ID_o0 run. ID_w0 then
   * jumps to 3, and ID_x0..ID_z0 follow with 4..6, so no name in this short run holds 2.
   */
  public static final int ID_u0 = 0;
  
  public static final int ID_u3 = 4;
  
  public static final int ID_u6 = 35;
  
  public static final int ID_v0 = 1;
  
  public static final int ID_v2 = 0;
  
  public static final int ID_v3 = 6;
  
  public static final int ID_v5 = 0;
  
  public static final int ID_v6 = 36;
  
  public static final int ID_w = 0;
  
  public static final int ID_w0 = 3;
  
  public static final int ID_w2 = 1;
  
  public static final int ID_w3 = 7;
  
  public static final int ID_w5 = 1;
  
  public static final int ID_w6 = 37;
  
  public static final int ID_x = 1;
  
  public static final int ID_x0 = 4;
  
  public static final int ID_x2 = 2;
  
  public static final int ID_x3 = 8;
  
  public static final int ID_x4 = 0;
  
  public static final int ID_x5 = 2;
  
  public static final int ID_x6 = 38;
  
  public static final int ID_y = 2;
  
  public static final int ID_y0 = 5;
  
  public static final int ID_y2 = 3;
  
  public static final int ID_y3 = 9;
  
  public static final int ID_y5 = 3;
  
  public static final int ID_y6 = 39;
  
  public static final int ID_z0 = 6;
  
  public static final int ID_z2 = 4;
  
  public static final int ID_z3 = 10;
  
  public static final int ID_z5 = 4;
  
  public static final int ID_z6 = 40;
  
  /**
   * STYLEABLE_a has 29 entries in ascending order, so valid indices run from 0 to 28. The field is
   * final, but only the reference is fixed: a statement such as STYLEABLE_a[0] = x still compiles
   * and runs. Because every reader shares this one array object, such a write would be seen by all
   * of them.
   */
  public static final int[] STYLEABLE_a = new int[] { 2130968657, 2130968664, 2130968665, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130969004, 2130969027, 2130969028, 2130969059, 2130969185, 2130969193, 2130969201, 2130969202, 2130969206, 2130969225, 2130969251, 2130969381, 2130969529, 2130969588, 2130969596, 2130969597, 2130969767, 2130969771, 2130969907, 2130969921 };
  
  /**
   * STYLEABLE_b has a single entry, so 0 is its only valid index. The same value is also the first
   * entry of STYLEABLE_D1, STYLEABLE_i2 and STYLEABLE_q4, but each of those is a separate array
   * object.
   */
  public static final int[] STYLEABLE_b = new int[] { 16842931 };
  
  public static final int[] STYLEABLE_c = new int[] { 16843071 };
  
  /**
   * STYLEABLE_d has length zero, so every index is out of range and a loop over it runs no times.
   * It and STYLEABLE_z are two distinct empty arrays, so comparing them with == gives false even
   * though Arrays.equals gives true.
   */
  public static final int[] STYLEABLE_d = new int[0];
  
  /**
   * Five of STYLEABLE_e's six values also appear in STYLEABLE_a, at different positions. For
   * example, 2130969185 is entry 3 here but entry 13 in STYLEABLE_a. An index that finds a value
   * in one array therefore does not find the same value in the other.
   */
  public static final int[] STYLEABLE_e = new int[] { 2130968657, 2130968664, 2130968874, 2130969185, 2130969771, 2130969921 };
  
  public static final int[] STYLEABLE_f = new int[] { 2130969088, 2130969231 };
  
  public static final int[] STYLEABLE_g = new int[] { 16842994, 2130968733, 2130968736, 2130969369, 2130969370, 2130969524, 2130969696, 2130969714 };
  
  /**
   * STYLEABLE_h holds the same six values, in the same order, as STYLEABLE_n5. They are still
   * separate arrays, so a write to one leaves the other unchanged, and == between them is false.
   */
  public static final int[] STYLEABLE_h = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  
  public static final int[] STYLEABLE_i = new int[] { 16842960, 16843161 };
  
  /**
   * STYLEABLE_j begins with 16843161, the last entry of STYLEABLE_i and the only entry of
   * STYLEABLE_o5. Its other three entries appear in neither of those arrays.
   */
  public static final int[] STYLEABLE_j = new int[] { 16843161, 16843849, 16843850, 16843851 };
  
  /**
   * The value 2130969059 sits at index 3 here. The same value sits at index 12 in STYLEABLE_a, 2
   * in STYLEABLE_P, 0 in STYLEABLE_G1, 1 in STYLEABLE_H1, 4 in STYLEABLE_L1, 9 in STYLEABLE_u2, 1
   * in STYLEABLE_o4, 8 in STYLEABLE_q4, 5 in STYLEABLE_E4 and 6 in STYLEABLE_a5. It therefore has
   * no fixed index across arrays.
   */
  public static final int[] STYLEABLE_k = new int[] { 
      16842964, 16843919, 16844096, 2130969059, 2130969089, 2130969358, 2130969359, 2130969360, 2130969757 };
  
  public static final int[] STYLEABLE_u = new int[] { 2130969748, 2130969749, 2130969753, 2130969754 };
  
  public static final int[] STYLEABLE_v = new int[] { 2130969354, 2130969355, 2130969356 };
  
  public static final int[] STYLEABLE_z = new int[0];
  
  public static final int[] STYLEABLE_A = new int[] { 16843033, 2130969736, 2130969904, 2130969905 };
  
  public static final int[] STYLEABLE_B = new int[] { 16843074, 2130969897, 2130969898, 2130969899 };
  
  public static final int[] STYLEABLE_C = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
  
  /**
   * STYLEABLE_D has 22 entries, so indices 0..21 are valid. Its first value also opens
   * STYLEABLE_C, STYLEABLE_t0, STYLEABLE_E4, STYLEABLE_F4 and STYLEABLE_d7.
   */
  public static final int[] STYLEABLE_D = new int[] { 
      16842804, 2130968649, 2130968650, 2130968651, 2130968652, 2130968653, 2130969040, 2130969041, 2130969042, 2130969043, 
      2130969045, 2130969046, 2130969047, 2130969048, 2130969063, 2130969125, 2130969161, 2130969170, 2130969278, 2130969362, 
      2130969816, 2130969871 };
  
  /**
   * STYLEABLE_E holds 127 entries, twelve full rows of ten plus seven, in ascending order. Only
   * STYLEABLE_E, y1, z1, B1, g2 and K5 in this class have 72 or more entries, so these six are the
   * only arrays that every index constant, up to the largest value 71, stays within.
   */
  public static final int[] STYLEABLE_E = new int[] { 
      16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 
      2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 
      2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 
      2130968608, 2130968609, 2130968610, 2130968611, 2130968617, 2130968622, 2130968623, 2130968624, 2130968625, 2130968647, 
      2130968705, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968738, 2130968739, 2130968820, 2130968831, 
      2130968887, 2130968888, 2130968889, 2130968891, 2130968892, 2130968893, 2130968894, 2130968919, 2130968921, 2130968943, 
      2130968974, 2130969024, 2130969025, 2130969026, 2130969030, 2130969035, 2130969052, 2130969053, 2130969056, 2130969057, 
      2130969058, 2130969201, 2130969219, 2130969365, 2130969366, 2130969367, 2130969368, 2130969371, 2130969372, 2130969373, 
      2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969556, 2130969557, 2130969558, 2130969587, 
      2130969589, 2130969604, 2130969606, 2130969607, 2130969608, 2130969646, 2130969649, 2130969650, 2130969651, 2130969724, 
      2130969725, 2130969780, 2130969839, 2130969841, 2130969842, 2130969843, 2130969845, 2130969846, 2130969847, 2130969848, 
      2130969859, 2130969860, 2130969924, 2130969925, 2130969927, 2130969928, 2130969994, 2130970008, 2130970009, 2130970010, 
      2130970011, 2130970012, 2130970013, 2130970014, 2130970015, 2130970016, 2130970017 };
  
  public static final int[] STYLEABLE_F = new int[] { 
      2130968658, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968674, 2130968675, 2130968676, 2130968677, 
      2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130969203, 2130969204, 2130969439, 2130969536, 2130969538, 
      2130969992, 2130969993 };
  
  public static final int[] STYLEABLE_G = new int[] { 
      16843065, 2130969190, 2130969226, 2130969468, 2130969688, 2130969691, 2130969937, 2130969940, 2130969945 };
  
  public static final int[] STYLEABLE_P = new int[] { 
      2130968621, 2130968666, 2130969059, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 
      2130969194, 2130969463, 2130969528, 2130969549, 2130969551, 2130969552, 2130969618 };
  
  public static final int[] STYLEABLE_Q = new int[] { 16843072, 2130968949, 2130969245 };
  
  /**
   * STYLEABLE_R has 24 entries. Its entries 14 through 20 are, in the same order, the seven values
   * of STYLEABLE_a2, so the value at a2[k] is found at R[k + 14]. For instance, a2[0] and R[14]
   * both hold 2130969388.
   */
  public static final int[] STYLEABLE_R = new int[] { 
      16843039, 16843040, 16843840, 2130968666, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968697, 
      2130968698, 2130968699, 2130968700, 2130969177, 2130969388, 2130969389, 2130969390, 2130969549, 2130969551, 2130969552, 
      2130969555, 2130969655, 2130969663, 2130969687 };
  
  public static final int[] STYLEABLE_p0 = new int[] { 2130968626 };
  
  public static final int[] STYLEABLE_q0 = new int[] { 2130969603, 2130969686 };
  
  public static final int[] STYLEABLE_r0 = new int[] { 
      16843071, 16843072, 2130968749, 2130968750, 2130968751, 2130968753, 2130968754, 2130968755, 2130968965, 2130968966, 
      2130968968, 2130968969, 2130968971 };
  
  public static final int[] STYLEABLE_s0 = new int[] { 16843016, 2130968817, 2130968818, 2130968819 };
  
  /**
   * STYLEABLE_t0 has 42 entries, so its highest valid index is 41. An index of 42 or more, such as
   * ID_B6 = 42, throws ArrayIndexOutOfBoundsException when used on it.
   */
  public static final int[] STYLEABLE_t0 = new int[] { 
      16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968823, 2130968824, 2130968828, 
      2130968829, 2130968832, 2130968833, 2130968834, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 
      2130968842, 2130968847, 2130968848, 2130968849, 2130968851, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 
      2130968872, 2130968873, 2130969075, 2130969191, 2130969207, 2130969211, 2130969623, 2130969655, 2130969663, 2130969693, 
      2130969861, 2130969876 };
  
  public static final int[] STYLEABLE_i1 = new int[] { 
      2130968822, 2130968843, 2130968844, 2130968845, 2130969652, 2130969715, 2130969716 };
  
  public static final int[] STYLEABLE_j1 = new int[] { 2130969227, 2130969229, 2130969230 };
  
  public static final int[] STYLEABLE_n1 = new int[] { 2130968863, 2130968866 };
  
  public static final int[] STYLEABLE_q1 = new int[] { 2130968864, 2130969419, 2130969653 };
  
  public static final int[] STYLEABLE_u1 = new int[] { 
      2130968878, 2130968879, 2130968880, 2130968972, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 
      2130969097, 2130969098, 2130969108, 2130969172, 2130969442, 2130969635, 2130969637, 2130969758, 2130969907, 2130969909, 
      2130969910, 2130969917, 2130969920, 2130969923 };
  
  public static final int[] STYLEABLE_v1 = new int[] { 2130969292, 2130969293 };
  
  public static final int[] STYLEABLE_w1 = new int[] { 16843173, 16843551, 16844359, 2130968627, 2130969274 };
  
  public static final int[] STYLEABLE_x1 = new int[] { 16843015, 2130968730, 2130968740, 2130968741 };
  
  /**
   * STYLEABLE_y1 is the longest array in the class, with 134 entries: thirteen full rows of ten
   * plus four. It shares long runs of values with STYLEABLE_z1, STYLEABLE_B1 and STYLEABLE_g2, but
   * at shifted positions.
   */
  public static final int[] STYLEABLE_y1 = new int[] { 
      16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 
      16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 
      16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968635, 2130968686, 
      2130968687, 2130968688, 2130968816, 2130968954, 2130968955, 2130969039, 2130969141, 2130969142, 2130969143, 2130969144, 
      2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969155, 
      2130969156, 2130969157, 2130969158, 2130969159, 2130969180, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 
      2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 
      2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 
      2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 
      2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 
      2130969339, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 
      2130969352, 2130969357, 2130969518, 2130969519, 2130969564, 2130969571, 2130969580, 2130969598, 2130969599, 2130969600, 
      2130969948, 2130969950, 2130969952, 2130969999 };
  
  /**
   * STYLEABLE_z1 has 125 entries. Its run of values starting at 2130969141 matches STYLEABLE_y1's,
   * but it begins at a different index here because z1 has its own mix of earlier entries.
   */
  public static final int[] STYLEABLE_z1 = new int[] { 
      16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 
      16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 
      16843701, 16843702, 16843840, 16844091, 16844092, 2130968686, 2130968687, 2130968688, 2130968816, 2130968855, 
      2130968856, 2130968857, 2130968858, 2130968859, 2130968951, 2130968954, 2130968955, 2130969141, 2130969142, 2130969143, 
      2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 
      2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969180, 2130969286, 2130969294, 2130969295, 2130969296, 
      2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 
      2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 
      2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 
      2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 
      2130969337, 2130969338, 2130969339, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 
      2130969348, 2130969349, 2130969352, 2130969353, 2130969357 };
  
  public static final int[] STYLEABLE_A1 = new int[] { 2130968957, 2130969576 };
  
  /**
   * STYLEABLE_B1 has 132 entries and follows y1 closely, but it inserts 16843189 and 16843190
   * after 16843072. As a result, 16843551 is y1[13] but B1[15], and an index that works for one
   * array reaches a different value in the other.
   */
  public static final int[] STYLEABLE_B1 = new int[] { 
      16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 
      16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 
      16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 
      2130968635, 2130968686, 2130968687, 2130968688, 2130968816, 2130968950, 2130968954, 2130968955, 2130969022, 2130969039, 
      2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 
      2130969151, 2130969152, 2130969153, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969180, 2130969294, 
      2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 
      2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969313, 2130969314, 2130969315, 
      2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 
      2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969336, 
      2130969337, 2130969338, 2130969339, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 
      2130969348, 2130969349, 2130969352, 2130969357, 2130969518, 2130969519, 2130969564, 2130969571, 2130969580, 2130969600, 
      2130969950, 2130969952 };
  
  public static final int[] STYLEABLE_C1 = new int[] { 2130969273, 2130969756 };
  
  public static final int[] STYLEABLE_D1 = new int[] { 16842931, 2130969289, 2130969290, 2130969291, 2130969340, 2130969350, 2130969351 };
  
  public static final int[] STYLEABLE_E1 = new int[] { 
      2130968645, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003, 2130969005, 2130969006, 2130969007, 
      2130969465 };
  
  public static final int[] STYLEABLE_F1 = new int[] { 2130968642, 2130968643, 2130968683, 2130968886, 2130969044, 2130969176, 2130969723, 2130969882 };
  
  public static final int[] STYLEABLE_G1 = new int[] { 2130969059 };
  
  public static final int[] STYLEABLE_H1 = new int[] { 2130968877, 2130969059, 2130969099, 2130969100, 2130969191, 2130969693, 2130969706 };
  
  public static final int[] STYLEABLE_I1 = new int[] { 2130968689, 2130968690 };
  
  public static final int[] STYLEABLE_L1 = new int[] { 
      16842766, 2130968666, 2130968667, 2130968704, 2130969059, 2130969075, 2130969116, 2130969117, 2130969191, 2130969205, 
      2130969441, 2130969594, 2130969623, 2130969655, 2130969663, 2130969693, 2130969985 };
  
  public static final int[] STYLEABLE_M1 = new int[] { 2130968689 };
  
  public static final int[] STYLEABLE_O1 = new int[] { 2130969262, 2130969363 };
  
  /**
   * The seven entries of STYLEABLE_P1 are consecutive integers from 2130969162 to 2130969168.
   * Entry k is therefore 2130969162 + k for k from 0 to 6.
   */
  public static final int[] STYLEABLE_P1 = new int[] { 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168 };
  
  public static final int[] STYLEABLE_Q1 = new int[] { 
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969160, 2130969169, 2130969170, 2130969171, 2130969957 };
  
  public static final int[] STYLEABLE_R1 = new int[] { 16843017, 16843264, 2130969174 };
  
  public static final int[] STYLEABLE_V1 = new int[] { 16842755, 16842960, 16842961 };
  
  public static final int[] STYLEABLE_W1 = new int[] { 16842755, 16842961 };
  
  public static final int[] STYLEABLE_X1 = new int[] { 
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
      16844050, 16844051 };
  
  public static final int[] STYLEABLE_Y1 = new int[] { 16843173, 16844052 };
  
  public static final int[] STYLEABLE_Z1 = new int[] { 2130968629, 2130968701, 2130968723, 2130968973, 2130968995, 2130969220, 2130969221, 2130969222, 2130969223, 2130969547, 2130969625, 2130969626, 2130969628, 2130970001 };
  
  /**
   * STYLEABLE_a2 has seven entries; the comment on STYLEABLE_R gives the offset at which the same
   * values appear there.
   */
  public static final int[] STYLEABLE_a2 = new int[] { 2130969388, 2130969389, 2130969390, 2130969549, 2130969551, 2130969552, 2130969555 };
  
  public static final int[] STYLEABLE_b2 = new int[] { 
      16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 
      16843770, 16843840, 2130968997, 2130969175, 2130969518, 2130969520, 2130969948, 2130969950, 2130969952 };
  
  /**
   * STYLEABLE_c2 and STYLEABLE_e2 each have 21 entries and agree on their first 16. After that, c2
   * holds 2130970003..2130970007 and e2 holds 2130970002..2130970006. So 2130970003 is c2[16] but
   * e2[17], and index 20 reads a different value from each array.
   */
  public static final int[] STYLEABLE_c2 = new int[] { 
      16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 
      2130968997, 2130969175, 2130969518, 2130969520, 2130969950, 2130969952, 2130970003, 2130970004, 2130970005, 2130970006, 
      2130970007 };
  
  public static final int[] STYLEABLE_d2 = new int[] { 
      2130968997, 2130969039, 2130969175, 2130969271, 2130969520, 2130969564, 2130969566, 2130969567, 2130969568, 2130969569, 
      2130969717, 2130969950 };
  
  public static final int[] STYLEABLE_e2 = new int[] { 
      16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 
      2130968997, 2130969175, 2130969518, 2130969520, 2130969950, 2130969952, 2130970002, 2130970003, 2130970004, 2130970005, 
      2130970006 };
  
  public static final int[] STYLEABLE_f2 = new int[] { 
      2130969175, 2130969520, 2130969521, 2130969522, 2130969539, 2130969541, 2130969542, 2130969954, 2130969955, 2130969956, 
      2130969996, 2130969997, 2130969998 };
  
  /**
   * STYLEABLE_g2 has 76 entries, seven full rows of ten plus six. It therefore accepts any index
   * from 0 to 75, which includes every index constant in the class.
   */
  public static final int[] STYLEABLE_g2 = new int[] { 
      16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968686, 
      2130968687, 2130968688, 2130968816, 2130968954, 2130968955, 2130969180, 2130969294, 2130969295, 2130969296, 2130969297, 
      2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 
      2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 
      2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 
      2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 
      2130969339, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 
      2130969352, 2130969357, 2130969440, 2130969444, 2130969467, 2130969471 };
  
  public static final int[] STYLEABLE_h2 = new int[] { 
      16842927, 16842948, 16843046, 16843047, 16843048, 2130969028, 2130969033, 2130969445, 2130969692 };
  
  public static final int[] STYLEABLE_i2 = new int[] { 16842931, 16842996, 16842997, 16843137 };
  
  public static final int[] STYLEABLE_j2 = new int[] { 2130969224, 2130969228 };
  
  public static final int[] STYLEABLE_k2 = new int[] { 16843436, 16843437 };
  
  public static final int[] STYLEABLE_l2 = new int[] { 2130968659, 2130968660, 2130968661, 2130968662 };
  
  public static final int[] STYLEABLE_m2 = new int[] { 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396 };
  
  public static final int[] STYLEABLE_n2 = new int[] { 16843296, 16843916, 2130969710, 2130969711, 2130969712, 2130969713 };
  
  public static final int[] STYLEABLE_u2 = new int[] { 
      16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968666, 2130968667, 2130968983, 2130969059, 
      2130969206, 2130969208, 2130969209, 2130969210, 2130969212, 2130969213, 2130969623, 2130969655, 2130969663, 2130969759, 
      2130969760, 2130969922 };
  
  public static final int[] STYLEABLE_P2 = new int[] { 16842766, 2130968821, 2130969652, 2130969716 };
  
  public static final int[] STYLEABLE_U2 = new int[] { 
      16843277, 2130969010, 2130969011, 2130969012, 2130969013, 2130969534, 2130969605, 2130970018, 2130970019, 2130970020 };
  
  public static final int[] STYLEABLE_d3 = new int[] { 
      16843191, 16843192, 16843193, 16843194, 2130969243, 2130969255, 2130969256, 2130969263, 2130969264, 2130969268 };
  
  public static final int[] STYLEABLE_o3 = new int[] { 
      16843237, 2130968752, 2130968823, 2130968825, 2130968826, 2130968827, 2130968828, 2130969623, 2130969655, 2130969663, 
      2130969750, 2130969759, 2130969760 };
  
  /**
   * STYLEABLE_p3 has 11 entries, and its first two match the first two of STYLEABLE_x1. Its last
   * value, 2130969987, is also the last entry of STYLEABLE_G3 and the only entry of STYLEABLE_r5.
   */
  public static final int[] STYLEABLE_p3 = new int[] { 16843015, 2130968730, 2130968732, 2130968734, 2130968735, 2130968740, 2130968815, 2130968830, 2130969077, 2130969084, 2130969987 };
  
  public static final int[] STYLEABLE_A3 = new int[] { 2130969751, 2130969752 };
  
  public static final int[] STYLEABLE_B3 = new int[] { 2130969029, 2130969031, 2130969032, 2130969034, 2130969279 };
  
  public static final int[] STYLEABLE_G3 = new int[] { 2130968740, 2130969987 };
  
  public static final int[] STYLEABLE_J3 = new int[] { 2130969655, 2130969663 };
  
  public static final int[] STYLEABLE_M3 = new int[] { 2130969885, 2130969886, 2130969887, 2130969941, 2130969942, 2130969943 };
  
  public static final int[] STYLEABLE_N3 = new int[] { 16843958, 16844159, 2130969362 };
  
  public static final int[] STYLEABLE_R3 = new int[] { 16842804, 16844159, 2130969362 };
  
  public static final int[] STYLEABLE_V3 = new int[] { 2130968865, 2130969272 };
  
  public static final int[] STYLEABLE_Y3 = new int[] { 2130969382, 2130969384, 2130969528, 2130969768, 2130969908 };
  
  public static final int[] STYLEABLE_e4 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
  
  public static final int[] STYLEABLE_f4 = new int[] { 
      16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 
      16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968628, 2130968958, 2130969212, 2130969213, 
      2130969537, 2130969689, 2130969930 };
  
  public static final int[] STYLEABLE_g4 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969593, 2130969761 };
  
  public static final int[] STYLEABLE_h4 = new int[] { 2130969472, 2130969473, 2130969474, 2130969475, 2130969476, 2130969477 };
  
  public static final int[] STYLEABLE_i4 = new int[] { 2130968632, 2130968635, 2130969039, 2130969517, 2130969519, 2130969564, 2130969598, 2130969599, 2130969600, 2130969950 };
  
  public static final int[] STYLEABLE_j4 = new int[] { 2130969540, 2130969543 };
  
  public static final int[] STYLEABLE_k4 = new int[] { 2130968639, 2130968996, 2130969286, 2130969478, 2130969518, 2130969694 };
  
  public static final int[] STYLEABLE_l4 = new int[] { 2130969014, 2130969287 };
  
  public static final int[] STYLEABLE_m4 = new int[] { 2130969813, 2130969814, 2130969815 };
  
  public static final int[] STYLEABLE_n4 = new int[] { 16843093, 16843097, 16843173, 2130969387, 2130969655 };
  
  public static final int[] STYLEABLE_o4 = new int[] { 
      2130968666, 2130969059, 2130969241, 2130969242, 2130969247, 2130969248, 2130969252, 2130969253, 2130969254, 2130969266, 
      2130969267, 2130969268, 2130969277, 2130969462 };
  
  public static final int[] STYLEABLE_p4 = new int[] { 2130969184, 2130969250, 2130969464, 2130969549, 2130969555 };
  
  /**
   * STYLEABLE_q4 has 35 entries, so indices 0..34 are valid. An index of 35 or more, such as any
   * of ID_a1..ID_h1, goes past its end.
   */
  public static final int[] STYLEABLE_q4 = new int[] { 
      16842931, 16842964, 16842973, 16843039, 2130968707, 2130969031, 2130969032, 2130969050, 2130969059, 2130969184, 
      2130969242, 2130969244, 2130969246, 2130969247, 2130969248, 2130969249, 2130969254, 2130969255, 2130969256, 2130969257, 
      2130969258, 2130969259, 2130969260, 2130969261, 2130969265, 2130969268, 2130969269, 2130969462, 2130969655, 2130969663, 
      2130969762, 2130969763, 2130969764, 2130969765, 2130969931 };
  
  public static final int[] STYLEABLE_r4 = new int[] { 2130968862, 2130969811 };
  
  public static final int[] STYLEABLE_s4 = new int[] { 
      2130968646, 2130969036, 2130969037, 2130969038, 2130969361, 2130969436, 2130969443, 2130969523, 2130969532, 2130969545, 
      2130969624, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969932, 2130969933, 2130969934 };
  
  public static final int[] STYLEABLE_t4 = new int[] { 16843126, 16843465, 2130969546 };
  
  public static final int[] STYLEABLE_u4 = new int[] { 2130969747 };
  
  public static final int[] STYLEABLE_v4 = new int[] { 16842972, 16843551, 2130969328, 2130969518, 2130969999 };
  
  public static final int[] STYLEABLE_w4 = new int[] { 2130969419 };
  
  public static final int[] STYLEABLE_y4 = new int[] { 2130969469, 2130969991 };
  
  public static final int[] STYLEABLE_z4 = new int[] { 2130969548, 2130969554 };
  
  public static final int[] STYLEABLE_A4 = new int[] { 
      16842948, 16842987, 16842993, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969288, 2130969622, 
      2130969722, 2130969737 };
  
  public static final int[] STYLEABLE_B4 = new int[] { 2130969232 };
  
  public static final int[] STYLEABLE_C4 = new int[] { 2130968696 };
  
  public static final int[] STYLEABLE_E4 = new int[] { 
      16842804, 16843087, 16843088, 2130969015, 2130969017, 2130969059, 2130969173, 2130969192, 2130969528, 2130969759, 
      2130969760, 2130969906 };
  
  public static final int[] STYLEABLE_F4 = new int[] { 
      16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968633, 2130968634, 2130968648, 
      2130968867, 2130968948, 2130969016, 2130969178, 2130969184, 2130969192, 2130969214, 2130969285, 2130969601, 2130969602, 
      2130969643, 2130969644, 2130969645, 2130969766, 2130969775, 2130969986, 2130970000 };
  
  public static final int[] STYLEABLE_G4 = new int[] { 
      2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988 };
  
  public static final int[] STYLEABLE_R4 = new int[] { 
      2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130969655, 2130969663, 2130969759, 
      2130969760 };
  
  public static final int[] STYLEABLE_S4 = new int[] { 
      16843039, 16843040, 16843840, 2130968666, 2130968691, 2130968977, 2130969655, 2130969663 };
  
  public static final int[] STYLEABLE_Y4 = new int[] { 
      16842766, 16842788, 16843078, 16843486, 16843487, 2130969181, 2130969182, 2130969275, 2130969276, 2130969470, 
      2130969883, 2130969884, 2130969888, 2130969889, 2130969890, 2130969894, 2130969895, 2130969896, 2130969900, 2130969901, 
      2130969902, 2130969937, 2130969938, 2130969939, 2130969944 };
  
  public static final int[] STYLEABLE_Z4 = new int[] { 2130969719, 2130969720, 2130969721 };
  
  public static final int[] STYLEABLE_a5 = new int[] { 
      16843039, 2130968613, 2130968636, 2130968663, 2130968666, 2130968667, 2130969059, 2130969437, 2130969655, 2130969663 };
  
  public static final int[] STYLEABLE_l5 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969588 };
  
  public static final int[] STYLEABLE_m5 = new int[] { 16842960, 2130968956 };
  
  /**
   * STYLEABLE_n5 is a separate array with the same contents as STYLEABLE_h, so each array's
   * elements have to be changed on their own.
   */
  public static final int[] STYLEABLE_n5 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  
  /**
   * STYLEABLE_o5 has a single entry, so 0 is its only valid index.
   */
  public static final int[] STYLEABLE_o5 = new int[] { 16843161 };
  
  public static final int[] STYLEABLE_p5 = new int[] { 2130969018 };
  
  public static final int[] STYLEABLE_q5 = new int[] { 
      16843044, 16843045, 16843074, 2130969695, 2130969730, 2130969778, 2130969779, 2130969781, 2130969891, 2130969892, 
      2130969893, 2130969936, 2130969946, 2130969947 };
  
  public static final int[] STYLEABLE_r5 = new int[] { 2130969987 };
  
  public static final int[] STYLEABLE_s5 = new int[] { 16842754, 16842994, 16843087 };
  
  /**
   * The 27 entries of STYLEABLE_t5 rise from 2130969782 to 2130969810, skipping 2130969804 and
   * 2130969807. Because of those gaps, entry k does not always equal 2130969782 + k; entry 22 is
   * 2130969805.
   */
  public static final int[] STYLEABLE_t5 = new int[] { 
      2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969787, 2130969788, 2130969789, 2130969790, 2130969791, 
      2130969792, 2130969793, 2130969794, 2130969795, 2130969796, 2130969797, 2130969798, 2130969799, 2130969800, 2130969801, 
      2130969802, 2130969803, 2130969805, 2130969806, 2130969808, 2130969809, 2130969810 };
  
  public static final int[] STYLEABLE_u5 = new int[] { 
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 
      16843692, 16844165, 2130969161, 2130969170, 2130969816, 2130969871 };
  
  public static final int[] STYLEABLE_I5 = new int[] { 2130969866 };
  
  /**
   * STYLEABLE_K5 has exactly 72 entries, so its last valid index is 71. That is also the value of
   * ID_c7, the largest index constant in the class, which makes ID_c7 the final slot of this
   * array.
   */
  public static final int[] STYLEABLE_K5 = new int[] { 
      16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968712, 2130968713, 2130968714, 
      2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968989, 2130968990, 
      2130968991, 2130968992, 2130968993, 2130968994, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 
      2130969071, 2130969072, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969085, 2130969086, 
      2130969090, 2130969186, 2130969187, 2130969188, 2130969189, 2130969197, 2130969198, 2130969199, 2130969200, 2130969559, 
      2130969560, 2130969561, 2130969562, 2130969563, 2130969573, 2130969574, 2130969575, 2130969590, 2130969591, 2130969592, 
      2130969655, 2130969663, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969772, 
      2130969773, 2130969774 };
  
  public static final int[] STYLEABLE_d7 = new int[] { 16842804, 2130969073, 2130969074 };
  
  /**
   * STYLEABLE_h7 has 30 entries, so its valid indices run from 0 to 29. Six of its values
   * (2130968959..2130968964) also sit together in STYLEABLE_a at indices 3..8, while here they
   * take indices 5..10.
   */
  public static final int[] STYLEABLE_h7 = new int[] { 
      16842927, 16843072, 2130968731, 2130968875, 2130968876, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 
      2130968964, 2130969381, 2130969383, 2130969438, 2130969462, 2130969526, 2130969527, 2130969588, 2130969767, 2130969769, 
      2130969770, 2130969907, 2130969911, 2130969912, 2130969913, 2130969914, 2130969915, 2130969916, 2130969918, 2130969919 };
  
  public static final int[] STYLEABLE_i7 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968666 };
  
  /**
   * STYLEABLE_j7 has 12 entries. Its first eleven are a run of values that also appears in y1, B1
   * and b2, where earlier entries push the same values to later indices.
   */
  public static final int[] STYLEABLE_j7 = new int[] { 
      16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 
      16843840, 2130969948 };
  
  public static final int[] STYLEABLE_k7 = new int[] { 
      16842960, 2130968654, 2130968952, 2130968953, 2130969054, 2130969287, 2130969515, 2130969564, 2130969738, 2130969949, 
      2130969951 };
  
  public static final int[] STYLEABLE_l7 = new int[] { 2130968956, 2130969614, 2130969615, 2130969616, 2130969617 };
  
  public static final int[] STYLEABLE_m7 = new int[] { 16842752, 16842970, 2130969550, 2130969553, 2130969881 };
  
  public static final int[] STYLEABLE_n7 = new int[] { 16842964, 2130968666, 2130968667 };
  
  public static final int[] STYLEABLE_o7 = new int[] { 16842948 };
  
  /**
   * STYLEABLE_p7 is the last array and has three entries, so indices 0..2 are valid. Its first
   * value also opens STYLEABLE_k7 and STYLEABLE_m5.
   */
  public static final int[] STYLEABLE_p7 = new int[] { 16842960, 16842994, 16842995 };
}
