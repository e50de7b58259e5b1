/*
 * Holds numeric error codes as integer constants, each equal to the number in its name, with two
 * extra names that share the values 280 and 283.
 */
package GalviLin;

/**
 * Numeric error codes.
 */
public class ErrorCodes {

  public static final int code143 = 143;
  public static final int code144 = 144;
  public static final int code221 = 221;
  public static final int code222 = 222;
  public static final int code270 = 270;
  public static final int code271 = 271;
  public static final int code272 = 272;
  public static final int code273 = 273;
  public static final int code274 = 274;
  public static final int code275 = 275;
  public static final int code276 = 276;
  public static final int code279 = 279;
  public static final int code280 = 280;
  /**
   * Same value as code280, so a check against either name matches the same error.
   */
  public static final int code280Alias = 280;
  public static final int code281 = 281;
  public static final int code282 = 282;
  public static final int code283 = 283;
  /**
   * Same value as code283, so either name can be used interchangeably.
   */
  public static final int code283Alias = 283;
  public static final int code284 = 284;
  public static final int code285 = 285;
  public static final int code286 = 286;
  public static final int code287 = 287;
  public static final int code288 = 288;
  public static final int code289 = 289;
  public static final int code290 = 290;
  public static final int code291 = 291;

}
