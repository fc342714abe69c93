/*
 * Assembles a Markdown pull-request description from dependency counts and sets of redundant,
 * vulnerable, outdated and license-conflicting dependencies, and emits it as one info log message.
 * Nothing is returned or written to a file, so the log is the only output.
 */
package org.example.analysis2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import org.example.license.LicenseConflict;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(ReportBuilder.class);

    /**
     * 生成报告
     * @param totalDepsNum 直接依赖和间接依赖的总和
     * @param redundantDepsNum 冗余的总数量
     * @param vulnerable 有漏洞的冗余依赖
     * @param outdated 过时的冗余依赖
     * @param conflicts 与当前项目开源协议冲突的冗余依赖
     */
    public void buildReport(
            String projectName,
            String totalDepsNum,
            String redundantDepsNum,
            Set<String> vulnerable,
            Set<String> outdated,
            Set<LicenseConflict> conflicts,
            String projectLicense,
            Set<String> redundantDirect,
            Set<String> redundantIndirect,
            Set<String> inheritedDirect,
            Set<String> inheritedIndirect
    ) {
        // 创建一个可修改的字符串
        StringBuffer stringBuffer = new StringBuffer();
        // 获取换行符
        String separator = System.lineSeparator();

        // 生成 pull request description
        stringBuffer.append("Could ");
        stringBuffer.append(projectName);
        stringBuffer.append(" drop off redundant dependencies?");
        stringBuffer.append(separator);
        stringBuffer.append("Hi, I found that **_");
        stringBuffer.append(projectName);
        stringBuffer.append("_**’s pom file introduced **_");
        stringBuffer.append(totalDepsNum);
        stringBuffer.append("_** dependencies. However, among them, **_");
        stringBuffer.append(redundantDepsNum);
        stringBuffer.append("_** libraries (**_");
        // The share is rounded half up to a whole percent: 7 of 40 gives 700/40 = 17.5, shown as
        // 18. Both counts must be numeric strings and totalDepsNum nonzero, or BigDecimal throws.
        stringBuffer.append(
                new BigDecimal(redundantDepsNum)
                        .multiply(new BigDecimal(100))
                        .divide(new BigDecimal(totalDepsNum), 0, RoundingMode.HALF_UP).longValue()
        );
        stringBuffer.append("%_** have not been used by your project), the redundant dependencies are listed below.");
        stringBuffer.append(separator);
        stringBuffer.append(separator);
        // The lead-in is written when any of the three sets is non-null, even if all of them are
        // empty.
        if (vulnerable != null || outdated != null || conflicts != null) {
            stringBuffer.append("More seriously, ");
        }
        if (vulnerable != null && vulnerable.size() > 0) {
            stringBuffer.append("**_");
            stringBuffer.append(vulnerable.size());
            stringBuffer.append("_** redundant dependencies contain security vulnerabilities (vulnerable libraries).");
            stringBuffer.append(separator);
            stringBuffer.append(separator);
        }
        if (outdated != null && outdated.size() > 0) {
            stringBuffer.append("**_");
            stringBuffer.append(outdated.size());
            stringBuffer.append("_**  redundant libraries have not been maintained by developers for more than **_3_** years (outdated dependencies).");
            stringBuffer.append(separator);
            stringBuffer.append(separator);
        }
        if (conflicts != null && conflicts.size() > 0) {
            stringBuffer.append("**_");
            stringBuffer.append(conflicts.size());
            stringBuffer.append("_** redundant library has introduced an open source license conflict **_");
            // Each conflict appends its dependency and license, one after another on the same
            // line.
            for (LicenseConflict conflict : conflicts) {
                stringBuffer.append(conflict.getConflictLicenseDependency());
                stringBuffer.append("_**. The dependent open source license is **_");
                stringBuffer.append(conflict.getConflictLicense());
                stringBuffer.append("_**(**_");
                stringBuffer.append(conflict.getConflictLicense());
                stringBuffer.append("_** cannot be used by the project with license **_");
                stringBuffer.append(projectLicense);
                stringBuffer.append("_**).");
            }
        }
        stringBuffer.append(separator);
        stringBuffer.append(separator);

        // 通用语
        stringBuffer.append("Reduce these unused dependencies can help prevent introducing bugs/vulnerabilities from dependencies with");
        stringBuffer.append(" security vulnerabilities, outdated and open source license conflict");
        stringBuffer.append(". Meanwhile, it can minimize the project size. To safely remove redundant dependencies, I constructed a complete call graph (resolved most of Java reflection and dynamic binding), and validated that they have not been used by the client code.");
        stringBuffer.append(separator);
        stringBuffer.append(separator);
        stringBuffer.append("This PR **_");
        stringBuffer.append(projectName);
        stringBuffer.append("_** for removing the redundant dependencies have passed the tests.");
        stringBuffer.append(separator);
        stringBuffer.append(separator);
        stringBuffer.append("Best regards");

        stringBuffer.append(separator);
        stringBuffer.append(separator);

        stringBuffer.append("## Redundant dependencies");
        stringBuffer.append(separator);
        // The four redundant sets are dereferenced without a null check, so callers must pass
        // empty sets rather than null.
        if (!redundantDirect.isEmpty()) {
            stringBuffer.append("#### Redundant direct dependencies:");
            stringBuffer.append(separator);
            for (String del : redundantDirect) {
                stringBuffer.append("\t" + del);
                stringBuffer.append(separator);
            }
        }
        if (!redundantIndirect.isEmpty()) {
            stringBuffer.append("#### Redundant indirect dependencies:");
            stringBuffer.append(separator);
            for (String del : redundantIndirect) {
                stringBuffer.append("\t" + del);
                stringBuffer.append(separator);
            }
        }
        if (!inheritedDirect.isEmpty()) {
            stringBuffer.append("#### Redundant direct dependencies inherited from parent pom:");
            stringBuffer.append(separator);
            for (String del : inheritedDirect) {
                stringBuffer.append("\t" + del);
                stringBuffer.append(separator);
            }
        }
        if (!inheritedIndirect.isEmpty()) {
            stringBuffer.append("#### Redundant indirect dependencies inherited from parent pom:");
            stringBuffer.append(separator);
            for (String del : inheritedIndirect) {
                stringBuffer.append("\t" + del);
                stringBuffer.append(separator);
            }
        }
        // The detail sections appear only for non-null, non-empty sets, matching the counts given
        // earlier.
        if (vulnerable != null && !vulnerable.isEmpty()) {
            stringBuffer.append(separator);
            stringBuffer.append("## Vulnerable libraries");
            stringBuffer.append(separator);
            for (String del : vulnerable) {
                stringBuffer.append(del);
                stringBuffer.append(separator);
            }
        }
        if (outdated != null && !outdated.isEmpty()) {
            stringBuffer.append(separator);
            stringBuffer.append("## Outdated dependencies");
            stringBuffer.append(separator);
            for (String del : outdated) {
                stringBuffer.append(del);
                stringBuffer.append(separator);
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            stringBuffer.append(separator);
            stringBuffer.append("## Open source license conflict dependencies");
            stringBuffer.append(separator);
            for (LicenseConflict conflict : conflicts) {
                stringBuffer.append(conflict.getConflictLicenseDependency());
                stringBuffer.append(separator);
            }
        }

        // 输出生成的报告
        log.info(stringBuffer.toString());

    }


}
