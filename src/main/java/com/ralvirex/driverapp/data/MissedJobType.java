/*
 * Pairs each missed-job kind with an Android color resource id for its legend and a string
 * resource id for its title.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.R;

public enum MissedJobType {
  NO_JOB(R.color.no_job_legend_color, R.string.no_job_type),
  RECOVER_JOB(R.color.recover_job_legend_color, R.string.recover_job_type),
  REJECT_JOB(R.color.reject_job_legend_color, R.string.reject_job_type);

  private final int color;
  private final int title;

  /**
   * Both values are resource ids, not colors or text.
   */
  private MissedJobType(int color, int title) {
    this.color = color;
    this.title = title;
  }

  public int getColor() {
    return color;
  }

  public int getTitle() {
    return title;
  }

}
