/*
 * Holds a temporary credential deserialized from the JSON fields ExpiredTime, CurrentTime,
 * AccessKeyId, SecretAccessKey and SessionToken, ignoring unknown fields. Expiry is kept as text
 * with a zone offset and parsed into epoch milliseconds on demand by convertTo, which the sidecar
 * provider also calls.
 */
package io.proton.common.object.tos.token;

import io.proton.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssumeToken {
  private static final String EXPIRED_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
  /**
   * Margin by which a token counts as expired before its actual expiry time.
   */
  public static final int EXPIRED_INTERVAL_MILLIS = 60_000;

  @JsonProperty("ExpiredTime")
  String expiredTime;
  @JsonProperty("CurrentTime")
  String currentTime;
  @JsonProperty("AccessKeyId")
  String accessKeyId;
  @JsonProperty("SecretAccessKey")
  String secretAccessKey;
  @JsonProperty("SessionToken")
  String sessionToken;

  public void setExpiredTime(String expiredTime) {
    this.expiredTime = expiredTime;
  }

  public String expiredTime() {
    return expiredTime;
  }

  public void setCurrentTime(String currentTime) {
    this.currentTime = currentTime;
  }

  public String currentTime() {
    return currentTime;
  }

  public void setAccessKeyId(String accessKeyId) {
    this.accessKeyId = accessKeyId;
  }

  public String accessKeyId() {
    return accessKeyId;
  }

  public void setSecretAccessKey(String secretAccessKey) {
    this.secretAccessKey = secretAccessKey;

  }

  public String secretAccessKey() {
    return secretAccessKey;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public String sessionToken() {
    return sessionToken;
  }

  /**
   * Parses on every call, so a malformed expiredTime throws here and also from isExpired.
   */
  public long expireTimeMills() {
    return convertTo(expiredTime);
  }

  /**
   * The XXX part accepts an offset such as +08:00 or the letter Z; text without an offset fails to
   * parse.
   */
  public static long convertTo(String expiredTime) {
    try {
      // A new SimpleDateFormat is built per call because the class is not thread-safe, so a shared
      // instance could not be used across threads. A null expiredTime reaches parse and is not
      // turned into the IllegalArgumentException below.
      return new SimpleDateFormat(EXPIRED_TIME_PATTERN).parse(expiredTime).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException(String.format("Failed to parse the unrecognized expired timestamp '%s'",
          expiredTime), e);
    }
  }

  public boolean isExpired() {
    // True once 60 seconds or less remain: with expiry at T+60000 the token is already expired at
    // time T, while with expiry at T+60001 it is not.
    return expireTimeMills() - System.currentTimeMillis() <= EXPIRED_INTERVAL_MILLIS;
  }

  /**
   * Leaves secretAccessKey and sessionToken out of the output.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("expiredTime", expiredTime)
        .add("currentTime", currentTime)
        .add("accessKeyId", accessKeyId)
        .toString();
  }
}
