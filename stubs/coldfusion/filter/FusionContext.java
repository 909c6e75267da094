// Stand-in for the host server: the context of the request being served on this thread.
package coldfusion.filter;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.PageContext;
import coldfusion.runtime.SessionScope;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FusionContext {

    private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

    public PageContext pageContext = new PageContext();
    public Map<String, Object> hiddenScope = new HashMap<>();
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ApplicationScope applicationScope;
    private final String webRoot;

    public FusionContext(HttpServletRequest request, HttpServletResponse response, ApplicationScope applicationScope,
            SessionScope session, String webRoot) {
        this.request = request;
        this.response = response;
        this.applicationScope = applicationScope;
        this.webRoot = webRoot;
        hiddenScope.put("SESSION", session);
    }

    public static FusionContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(FusionContext context) {
        current.set(context);
    }

    public static ApplicationScope getApplicationScope() {
        FusionContext context = current.get();
        return context == null ? null : context.applicationScope;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public AppHelper getAppHelper() {
        return new AppHelper(applicationScope);
    }

    public String getRealPath(String path) {
        return new File(webRoot, path).getPath();
    }
}
