package com.soldelor;

/**
 * 应用构建配置。
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.soldelor";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "2.60.4";
  public static final int VERSION_CODE = 569;
  public static final String ACTIVATION_API_BASE = "https://api.activation.example";
  public static final boolean ACTIVATION_REQUIRED = true;
  public static final int ACTIVATION_TRIAL_DAYS = 3;
  public static final boolean EXPORT_LOG = false;
  /** 更新通道。 */
  public static final String UPDATE_CHANNEL = "stable";
  /** beta 签名 SHA-256 指纹。 */
  public static final String BETA_SIGNER_SHA256 = "";
  /** beta 版截止日期。 */
  public static final String BETA_EXPIRES_ON = "";
  /** beta 构建时间戳(ms)。 */
  public static final long BETA_BUILD_TIME_MS = 1796301249791L;
}
