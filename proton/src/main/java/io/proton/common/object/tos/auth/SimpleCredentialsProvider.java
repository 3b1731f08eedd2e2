/*
 * Builds a credential straight from the main configuration, using the per-bucket keys when they
 * are set and the generic TOS keys otherwise.
 */
package io.proton.common.object.tos.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKey;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.DynConfKey;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

public class SimpleCredentialsProvider extends AbstractCredentialsProvider {
  public static final String NAME = SimpleCredentialsProvider.class.getName();

  @Override
  protected ExpireableCredential createCredential() {
    String accessKey = lookup(conf(), bucket(), ConfKeys.TOS_BUCKET_ACCESS_KEY_ID,
        ConfKeys.ACCESS_KEY_ID.format("tos"));
    String secretKey = lookup(conf(), bucket(), ConfKeys.TOS_BUCKET_SECRET_ACCESS_KEY,
        ConfKeys.SECRET_ACCESS_KEY.format("tos"));
    String sessionToken = lookup(conf(), bucket(), ConfKeys.TOS_BUCKET_SESSION_TOKEN,
        ConfKeys.SESSION_TOKEN.format("tos"));
    // Without a session token the two-argument constructor is used; with one, the expiry is
    // Long.MAX_VALUE so the credential never times out by clock.
    if (StringUtils.isEmpty(sessionToken)) {
      return new ExpireableCredential(accessKey, secretKey);
    }
    return new ExpireableCredential(accessKey, secretKey, sessionToken, Long.MAX_VALUE);
  }

  /**
   * Returns the per-bucket value only if dynParameter is non-empty and dynKey formatted with it
   * holds a non-empty value; otherwise returns the fallback key's value, which may be null. E.g.
   * bucket "b" with no per-bucket key set falls back to the generic key.
   */
  static String lookup(Conf conf, String dynParameter, DynConfKey<String> dynKey, ConfKey<String> fallbackKey) {
    if (StringUtils.isNotEmpty(dynParameter)) {
      String dynValue = conf.get(dynKey.format(dynParameter));
      if (StringUtils.isNotEmpty(dynValue)) {
        return dynValue;
      }
    }
    return conf.get(fallbackKey);
  }
}
