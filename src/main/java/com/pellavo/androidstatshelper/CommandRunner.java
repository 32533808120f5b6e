/*
 * Runs one command through Runtime.exec and returns at most the first two lines of its standard
 * output, each followed by a newline and appended to the output field. If the process cannot be
 * started, the error is logged and the field is returned unchanged. If reading fails, the failure
 * is logged and whatever was collected so far is returned.
 */
package com.pellavo.androidstatshelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class CommandRunner {
  private String tag = "CommandRunner";
  private String command;
  private String output = "";

  public String execute() {
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(command);
    } catch (IOException exception) {
      Logger.info(tag, "Execute cmd[" + command + "] with Error:" + exception.getMessage());
    }
    if (process == null) {
      return this.output;
    }

    BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

    // Only the first two lines of standard output are kept
    int maxLines = 2;
    try {
      String s;//标准输出缓冲读入
      while ((s = outputReader.readLine()) != null && maxLines > 0) {
        this.output += s + "\n";
        maxLines--;
      }
    } catch (IOException e) {
      Logger.info(tag, "Execute cmd with Error:" + e.getMessage());
    } finally {
      process.destroy();
    }

    return this.output;
  }

  public CommandRunner(String cmd) {
    command = cmd;
  }
}
