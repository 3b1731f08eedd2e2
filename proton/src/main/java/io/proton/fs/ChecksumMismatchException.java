/*
 * An IOException subtype that carries only a message and adds no state of its own.
 */
package io.proton.fs;

import java.io.IOException;

public class ChecksumMismatchException extends IOException {

  public ChecksumMismatchException(String message) {
    super(message);
  }
}
