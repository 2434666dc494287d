/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.kernel;

import java.io.File;

import org.dorvitor.lang.xrl.endpoint.XRL3Runtime;
import org.dorvitor.layer0.nkf.INKFRequest;

/**
 * The start: mounts XRL3Runtime as active:xrl on a kernel over ROOT, issues it with the template
 * and the further arguments, and prints the mime type, then the resulting document.
 */
public class Main {
    public static void main(String[] aArgs) {
        if (aArgs.length < 2) {
            System.err.println("usage: Main ROOT TEMPLATE [NAME[=VALUE]]...");
            System.exit(1);
        }
        try {
            Kernel kernel = new Kernel(new File(aArgs[0]));
            kernel.mount("xrl", new XRL3Runtime());
            INKFRequest request = kernel.createRequest("active:xrl");
            request.addArgument("template", aArgs[1]);
            for (int i = 2; i < aArgs.length; i++) {
                int eq = aArgs[i].indexOf('=');
                request.addArgument(eq < 0 ? aArgs[i] : aArgs[i].substring(0, eq),
                                    eq < 0 ? "" : aArgs[i].substring(eq + 1));
            }
            request.setRepresentationClass(String.class);
            Response response = kernel.issueForResponse(request);
            System.out.println(response.getMimeType());
            System.out.println(response.getRepresentation());
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
