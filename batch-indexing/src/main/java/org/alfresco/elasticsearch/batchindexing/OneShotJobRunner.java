package org.alfresco.elasticsearch.batchindexing;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.alfresco.reindexing.config.ReindexingCoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.job.parameters.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Runs a single named Spring Batch job and then exits the JVM with a code that reflects the outcome.
 *
 * <p>Activated when {@code alfresco.reindex.jobName} is set. When unset this bean is not created.
 *
 * <p>The exit code is the completion signal: 0 when the job completed, 1 otherwise.
 */
@Component
@ConditionalOnExpression("!'${alfresco.reindex.jobName:}'.isEmpty()")
public class OneShotJobRunner implements ApplicationRunner {

  private static final Logger LOGGER = LoggerFactory.getLogger(OneShotJobRunner.class);

  // Default Prometheus scrape interval. In one-shot mode the JVM exits as soon as the job completes,
  // so holding it alive for a little over one scrape window lets Prometheus capture the final metrics.
  private static final long DEFAULT_SCRAPE_INTERVAL_SECONDS = 30L;
  // Extra headroom on top of the scrape interval so a slightly-late scrape never races the JVM exit.
  private static final long SHUTDOWN_SCRAPE_BUFFER_SECONDS = 15L;

  private final ReindexingCoreProperties reindexingProperties;
  private final ConfigurableApplicationContext context;
  private final JobLauncher jobLauncher;
  private final List<Job> jobs;

  public OneShotJobRunner(
      ReindexingCoreProperties reindexingProperties,
      ConfigurableApplicationContext context,
      JobLauncher jobLauncher,
      List<Job> jobs) {
    this.reindexingProperties = reindexingProperties;
    this.context = context;
    this.jobLauncher = jobLauncher;
    this.jobs = jobs;
  }

  @Override
  public void run(ApplicationArguments args) {
    String jobName = reindexingProperties.getJobName();

    // A failure still goes through the post-job wait below so its metrics can be scraped.
    int exitCode;
    try {
      exitCode = launch(jobName);
    } catch (Exception e) {
      LOGGER.error("One-shot job '{}' failed", jobName, e);
      exitCode = 1;
    }
    // The lambda passed to SpringApplication.exit can only capture an effectively final local, and
    // exitCode is assigned in two branches.
    final int finalExitCode = exitCode;

    // Keep the JVM (and its Prometheus endpoint) alive one scrape window before exiting so the
    // final metrics get scraped.
    waitForFinalPrometheusScrape(context.getEnvironment());

    // SpringApplication.exit closes the context and returns the generator's code. System.exit then
    // ends the JVM even if non-daemon threads are still running.
    System.exit(SpringApplication.exit(context, () -> finalExitCode));
  }

  /**
   * Launches the named job and returns its exit code (0 on {@link BatchStatus#COMPLETED}, 1 otherwise).
   * Factored out of {@link #run(ApplicationArguments)} so {@link #waitForFinalPrometheusScrape} and
   * {@link System#exit} always run after the job, whether it succeeds or throws.
   */
  int launch(String jobName) throws Exception {
    Job job = findJob(jobName);
    LOGGER.info("Starting one-shot job '{}'", jobName);
    JobExecution execution =
        jobLauncher.run(
            job,
            new JobParametersBuilder().addLong("run.id", System.currentTimeMillis()).toJobParameters());
    BatchStatus status = execution.getStatus();
    LOGGER.info("One-shot job '{}' finished with status {}", jobName, status);
    // Every status other than COMPLETED, such as FAILED or STOPPED, maps to exit code 1.
    return status == BatchStatus.COMPLETED ? 0 : 1;
  }

  /**
   * Sleeps so the Prometheus endpoint stays up through one scrape cycle before the JVM exits, so the
   * final metrics get scraped rather than being cut off mid-interval. Only on when Prometheus is
   * actually exposed. Skipped when the interval is disabled (&le; 0).
   */
  private static void waitForFinalPrometheusScrape(Environment environment) {
    long waitSeconds = resolveShutdownWaitSeconds(environment);
    if (waitSeconds <= 0) {
      return;
    }
    LOGGER.info(
        "One-shot job finished. Waiting {}s before shutdown so Prometheus can scrape final metrics.",
        waitSeconds);
    try {
      TimeUnit.SECONDS.sleep(waitSeconds);
    } catch (InterruptedException e) {
      // Restores the interrupt flag. The wait is cut short and shutdown goes ahead anyway.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Resolves the post-job hold in seconds: the scrape interval plus a small absolute buffer, or
   * {@code 0} when there is nothing to hold for — scrape interval disabled (&le; 0) or the Prometheus
   * endpoint not exposed. Static so it is unit-testable without a {@link System#exit} lifecycle.
   */
  static long resolveShutdownWaitSeconds(Environment environment) {
    if (!isPrometheusEndpointExposed(environment)) {
      return 0L;
    }
    // With the default interval the hold is 30 + 15 = 45 seconds.
    long scrapeIntervalSeconds =
        environment.getProperty(
            "alfresco.reindex.prometheusScrapeIntervalSeconds", Long.class, DEFAULT_SCRAPE_INTERVAL_SECONDS);
    if (scrapeIntervalSeconds <= 0) {
      return 0L;
    }
    return scrapeIntervalSeconds + SHUTDOWN_SCRAPE_BUFFER_SECONDS;
  }

  /**
   * True when actuator exposes the Prometheus endpoint — either explicitly listed or via the {@code *}
   * wildcard.
   */
  private static boolean isPrometheusEndpointExposed(Environment environment) {
    String included = environment.getProperty("management.endpoints.web.exposure.include");
    if (included == null || included.isBlank()) {
      return false;
    }
    // Tokens are trimmed and lower-cased, so "health, Prometheus" matches. Empty tokens from ",,"
    // are harmless.
    Set<String> exposed =
        Arrays.stream(included.split(","))
            .map(String::trim)
            .map(token -> token.toLowerCase(Locale.ROOT))
            .collect(Collectors.toSet());
    return exposed.contains("*") || exposed.contains("prometheus");
  }

  /**
   * If no job has this name, the exception lists the valid names in sorted order. run() catches it
   * and exits with 1. When names repeat, the first matching bean wins.
   */
  private Job findJob(String jobName) {
    return jobs.stream()
        .filter(j -> j.getName().equals(jobName))
        .findFirst()
        .orElseThrow(
            () ->
                new IllegalStateException(
                    "No job named '"
                        + jobName
                        + "'. alfresco.reindex.jobName must be one of: "
                        + jobs.stream().map(Job::getName).sorted().collect(Collectors.joining(", "))));
  }
}
