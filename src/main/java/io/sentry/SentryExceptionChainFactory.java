package io.sentry;

import io.sentry.exception.ExceptionMechanismException;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.util.Objects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Turns a Throwable and its cause chain into SentryException entries, using the factory for stack
 * frames.
 */
final class SentryExceptionChainFactory {

  @NotNull private final SentryStackTraceFactory sentryStackTraceFactory;

  public SentryExceptionChainFactory(@NotNull SentryStackTraceFactory sentryStackTraceFactory) {
    this.sentryStackTraceFactory =
        Objects.requireNonNull(
            sentryStackTraceFactory, "The SentryStackTraceFactory is required.");
  }

  @NotNull
  private SentryException getSentryException(
      @NotNull Throwable throwable,
      @Nullable Mechanism mechanism,
      @Nullable Thread thread,
      boolean snapshot) {
    final Package exceptionPackage = throwable.getClass().getPackage();
    String fullClassName = throwable.getClass().getName();
    SentryException exception = new SentryException();

    String exceptionMessage = throwable.getMessage();
    // Remove the package name from the exception's type.
    if (exceptionPackage != null) {
      // String.replace removes every occurrence of the package name plus a dot, not only the
      // prefix. For example, "java.io.IOException" becomes "IOException".
      fullClassName = fullClassName.replace(exceptionPackage.getName() + ".", "");
    }
    String exceptionPackageName = exceptionPackage != null ? exceptionPackage.getName() : null;

    final List<SentryStackFrame> sentryFrames =
        sentryStackTraceFactory.getStackFrames(throwable.getStackTrace());
    // If there are no frames, or the factory returns null, no stack trace is set.
    if (sentryFrames != null && !sentryFrames.isEmpty()) {
      SentryStackTrace sentryStackTrace = new SentryStackTrace(sentryFrames);
      if (snapshot) {
        sentryStackTrace.setSnapshot(true);
      }
      exception.setStacktrace(sentryStackTrace);
    }
    // An ExceptionMechanismException may supply a null thread. In that case the entry gets no
    // thread id.
    if (thread != null) {
      exception.setThreadId(thread.getId());
    }
    exception.setType(fullClassName);
    exception.setMechanism(mechanism);
    exception.setModule(exceptionPackageName);
    exception.setValue(exceptionMessage);
    return exception;
  }

  private @NotNull List<SentryException> getSentryExceptions(
      @NotNull Deque<SentryException> sentryExceptionDeque) {
    // Copies in the deque's order, so the list also starts with the deepest cause.
    return new ArrayList<>(sentryExceptionDeque);
  }

  /**
   * Builds an exception deque for the given throwable and its causes.
   *
   * <p>Each exception is added to the front of the deque, so the deepest cause comes first and the
   * given throwable comes last. An {@link ExceptionMechanismException} is unwrapped to the
   * throwable it carries, and the chain continues with that throwable's cause. A throwable that has
   * already been processed is not processed again.
   *
   * @param throwable The throwable to build the exception deque for.
   * @return A Deque containing SentryException, deepest cause first.
   */
  @TestOnly
  @NotNull
  Deque<SentryException> extractExceptionQueue(@NotNull Throwable throwable) {

    final Deque<SentryException> sentryExceptions = new ArrayDeque<>();

    Throwable currentCause = throwable;
    // Throwable does not override equals, so this set tracks instances. A cause chain that loops
    // back stops at the first repeat and does not loop forever.
    Set<Throwable> circuitBreaker = new HashSet<>();
    // follow up with causes
    while (currentCause != null && circuitBreaker.add(currentCause)) {
      Throwable throwableToBuild = currentCause;
      Mechanism mechanism = null;
      // This is the default for plain throwables. Wrapped ones replace it with the thread the
      // wrapper carries.
      Thread thread = Thread.currentThread();
      boolean snapshot = false;

      if (currentCause instanceof ExceptionMechanismException) {
        ExceptionMechanismException mechanismException = (ExceptionMechanismException) currentCause;
        mechanism = mechanismException.getExceptionMechanism();
        throwableToBuild = mechanismException.getThrowable();
        thread = mechanismException.getThread();
        snapshot = mechanismException.isSnapshot();
      }
      sentryExceptions.addFirst(getSentryException(throwableToBuild, mechanism, thread, snapshot));
      // The chain continues from the unwrapped throwable's cause, never from the wrapper's own
      // cause.
      currentCause = throwableToBuild.getCause();
    }
    return sentryExceptions;
  }

  /**
   * Retrieves the list of Sentry exceptions for the given throwable.
   *
   * @param throwable The throwable to convert into a list of Sentry exceptions.
   * @return The list of Sentry exceptions.
   */
  @NotNull
  List<SentryException> getSentryExceptions(@NotNull Throwable throwable) {

    final Deque<SentryException> sentryExceptions = extractExceptionQueue(throwable);

    return getSentryExceptions(sentryExceptions);
  }
}
