/*
 * Reads TOS credentials from a Hadoop XML configuration file at an absolute path and re-reads that
 * file each time a credential is created. initialize validates the path and requires a positive
 * refresh interval. createCredential reloads the file into credConf and resolves each key per
 * bucket with SimpleCredentialsProvider.lookup. It stamps the credential to expire one interval
 * later, so edits to the file are picked up by the next credential built after that expiry.
 */
package io.proton.common.object.tos.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCredentialsProvider extends AbstractCredentialsProvider {
  private static final Logger LOG = LoggerFactory.getLogger(FileCredentialsProvider.class);

  public static final String NAME = FileCredentialsProvider.class.getName();

  private Path path;
  /**
   * Refresh interval in milliseconds, since it is added directly to currentTimeMillis.
   */
  private long interval;
  private Conf credConf;

  @Override
  public void initialize(Conf conf, String bucket) {
    super.initialize(conf, bucket);
    String pathStr = conf().get(ConfKeys.TOS_CREDENTIAL_FILE_PATH);
    Preconditions.checkArgument(StringUtils.isNotEmpty(pathStr), "%s cannot be empty",
        ConfKeys.TOS_CREDENTIAL_FILE_PATH.key());
    path = Paths.get(pathStr);
    Preconditions.checkArgument(path.isAbsolute(), "%s must be absolute path",
        ConfKeys.TOS_CREDENTIAL_FILE_PATH.key());

    interval = conf().get(ConfKeys.TOS_CREDENTIAL_FILE_REFRESH_INTERVAL).longValue();
    Preconditions.checkArgument(interval > 0, "%s must be positive",
        ConfKeys.TOS_CREDENTIAL_FILE_REFRESH_INTERVAL.key());
  }

  private void refresh() {
    // Checked on each refresh rather than at initialize, so the file may appear after startup; a
    // missing file throws IllegalArgumentException.
    Preconditions.checkArgument(Files.exists(path), "%s does not exist", path);
    try {
      // false skips Hadoop's default resources, so credConf holds only the file's own properties.
      Configuration newConf = new Configuration(false);
      newConf.addResource(Files.newInputStream(path));
      credConf = Conf.copyOf(newConf);
    } catch (IOException e) {
      LOG.error("Refresh file error.", e);
    }
  }

  @Override
  protected ExpireableCredential createCredential() {
    refresh();
    String accessKey = SimpleCredentialsProvider.lookup(credConf, bucket(),
        ConfKeys.TOS_BUCKET_ACCESS_KEY_ID, ConfKeys.ACCESS_KEY_ID.format("tos"));
    String secretKey = SimpleCredentialsProvider.lookup(credConf, bucket(),
        ConfKeys.TOS_BUCKET_SECRET_ACCESS_KEY, ConfKeys.SECRET_ACCESS_KEY.format("tos"));
    String sessionToken = SimpleCredentialsProvider.lookup(credConf, bucket(),
        ConfKeys.TOS_BUCKET_SESSION_TOKEN, ConfKeys.SESSION_TOKEN.format("tos"));

    // E.g. interval 60000 at time T gives expiry T+60000, from which point isExpired reports true.
    long expireTs = System.currentTimeMillis() + interval;
    // A missing or empty session token is passed on as an empty string.
    if (StringUtils.isEmpty(sessionToken)) {
      return new FileRefreshCredential(accessKey, secretKey, "", expireTs);
    } else {
      return new FileRefreshCredential(accessKey, secretKey, sessionToken, expireTs);
    }
  }

  private static class FileRefreshCredential extends ExpireableCredential {

    FileRefreshCredential(String accessKeyId, String accessKeySecret, String sessionToken,
                          long expireTimeMills) {
      super(accessKeyId, accessKeySecret, sessionToken, expireTimeMills);
    }

    @Override
    public boolean isExpired() {
      // Expires exactly at expireTimeMills with no early margin, unlike AssumeToken.isExpired.
      return expireTimeMills <= System.currentTimeMillis();
    }
  }
}
