/*
 * Scanners report on a project root at two depths: a quick metadata pass, and a full scan that can
 * fail with AnalyzerException.
 */
package com.obmevan.analyzer.core.scanner;

import com.obmevan.analyzer.core.dto.Analysis;
import com.obmevan.analyzer.core.utils.AnalyzerException;

import java.io.File;

public interface IZScanner {

    Analysis getMetaData(File root);

    Analysis scanProject(File root) throws AnalyzerException;
}
