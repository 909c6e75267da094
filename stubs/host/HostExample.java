// Stand-in for the host server: the host example. It starts an OSGi framework and the SAML bundle's
// Activator, gives the server's seed, and serves each HTTP request /<Name>/<arg>...?<params> by
// calling that member of the SAML service, as a page or the administrator would.
// Settings (system properties): root (.), webroot (wwwroot), port (8500), seed, appSettings
// (application.properties in the web root), appPath (the application's file in the web root,
// Application.cfc), sessionStorage (memory or redis), sessionStorageHost, sessionStoragePort.
package host;

import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.SamlService;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.Struct;
import coldfusion.saml.Activator;
import coldfusion.saml.SamlHelper;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.URIUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class HostExample {

    private final String webRoot = new File(System.getProperty("webroot", "wwwroot")).getAbsolutePath();
    private Felix felix;
    private BundleContext context;
    private Activator activator;
    private Server server;

    public static void main(String[] args) throws Exception {
        HostExample host = new HostExample();
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("The host example serves http://localhost:" + System.getProperty("port", "8500") + "/");
        host.server.join();
    }

    public void start() throws Exception {
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
        CFService._rootdir = new File(System.getProperty("root", ".")).getCanonicalPath();
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        felix = new Felix(config);
        felix.start();
        context = felix.getBundleContext();
        ServiceFactory.setBundleContext(context);
        PasswordUtils.getInstance().setSeed(System.getProperty("seed", "host-example-seed"));
        startModule();

        server = new Server(Integer.getInteger("port", 8500));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addServlet(new ServletHolder(new MemberServlet()), "/*");
        server.setHandler(handler);
        server.start();
    }

    public void startModule() {
        activator = new Activator();
        activator.start(context);
        ServiceFactory.getSamlService().addPasswordObserver();
    }

    /**
     * Calls Activator.stop; the stopped service is no longer told of a new seed.
     */
    public void stopModule() {
        PasswordUtils.getInstance().deleteObserver((Observer) ServiceFactory.getSamlService());
        activator.stop(context);
    }

    public void stop() {
        try {
            server.stop();
            stopModule();
            felix.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings are read from a properties file in the web root rather than from the this scope of
     * Application.cfc as in ColdFusion; Application.cfc is never run and only its path is kept.
     */
    private ApplicationScope applicationScope() throws IOException {
        Properties properties = new Properties();
        File file = new File(webRoot, System.getProperty("appSettings", "application.properties"));
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        Struct settings = new Struct();
        properties.forEach((k, v) -> put(settings, ((String) k).toUpperCase(), literal((String) v)));
        return new ApplicationScope(settings, webRoot + File.separator + System.getProperty("appPath", "Application.cfc"));
    }

    /**
     * A dotted name nests; a whole number as a segment makes a list item (1 is the first).
     */
    static void put(Object container, String name, Object value) {
        String[] parts = name.split("\\.", 2);
        if (parts.length == 1) {
            set(container, parts[0], value);
            return;
        }
        Object child = get(container, parts[0]);
        if (child == null) {
            child = parts[1].split("\\.")[0].matches("\\d+") ? new ArrayList<>() : new Struct();
            set(container, parts[0], child);
        }
        put(child, parts[1], value);
    }

    private static Object get(Object container, String key) {
        if (container instanceof List) {
            List list = (List) container;
            int index = Integer.parseInt(key) - 1;
            return index < list.size() ? list.get(index) : null;
        }
        return ((Map) container).get(key);
    }

    private static void set(Object container, String key, Object value) {
        if (container instanceof List) {
            List list = (List) container;
            int index = Integer.parseInt(key) - 1;
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        } else {
            ((Map) container).put(key, value);
        }
    }

    /**
     * A value as a page literal: true/false, a whole number, or else (or in double quotes) a String.
     */
    static Object literal(String value) {
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return CFBoolean.of(Boolean.parseBoolean(value));
        }
        if (value.matches("-?\\d{1,9}")) {
            return Integer.valueOf(value);
        }
        return value;
    }

    private class MemberServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Each segment of the raw path is decoded on its own, so that an argument may hold an encoded /
            List<String> segments = new ArrayList<>();
            for (String segment : request.getRequestURI().replaceFirst("^/", "").split("/")) {
                segments.add(URIUtil.decodePath(segment));
            }
            String name = segments.remove(0);
            response.setContentType("text/plain;charset=UTF-8");
            if (name.equals("setSeed")) {
                PasswordUtils.getInstance().setSeed(segments.get(0));
                return;
            }
            // Every request gets an HTTP session and a session scope whether or not session
            // management is on in the settings, while ColdFusion makes a session scope only when
            // it is on.
            HttpSession httpSession = request.getSession(true);
            SessionScope session = (SessionScope) httpSession.getAttribute("SESSION");
            if (session == null) {
                session = new SessionScope();
                httpSession.setAttribute("SESSION", session);
            }
            // A new application scope is built from the file on each request, unlike ColdFusion,
            // whose application scope lasts across requests until it times out, so a change to the
            // file shows on the next request.
            FusionContext.setCurrent(new FusionContext(request, response, applicationScope(), session, webRoot));
            try {
                Object result = call(name, segments, request);
                if (!response.isCommitted()) {
                    print(response.getWriter(), result);
                }
            } catch (InvocationTargetException e) {
                response.setStatus(500);
                printException(response.getWriter(), e.getCause());
            } catch (Exception e) {
                // Failures outside the member itself give 400, whereas ColdFusion answers an
                // uncaught error with 500; examples are no matching member, an argument that won't
                // parse and an error while building a configuration.
                response.setStatus(400);
                printException(response.getWriter(), e);
            } finally {
                FusionContext.setCurrent(null);
            }
        }

        /**
         * The plain arguments pick the overload; a struct or configuration argument comes from the
         * request parameters.
         */
        private Object call(String name, List<String> args, HttpServletRequest request) throws Exception {
            for (Method method : SamlService.class.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                long plain = Arrays.stream(types).filter(t -> t != Map.class && t != Object.class).count();
                if (!method.getName().equals(name) || plain != args.size() || types.length - plain > 1) {
                    continue;
                }
                Object[] values = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == Map.class) {
                        values[i] = struct(request);
                    } else if (types[i] == Object.class) {
                        values[i] = name.contains("Idp") ? SamlHelper.createIdpConfigFromStruct(struct(request))
                                : SamlHelper.createSpConfigFromStruct(struct(request));
                    } else if (types[i] == int.class) {
                        values[i] = Integer.parseInt(args.get(next++));
                    } else if (types[i] == boolean.class) {
                        values[i] = Boolean.parseBoolean(args.get(next++));
                    } else {
                        values[i] = args.get(next++);
                    }
                }
                return method.invoke(ServiceFactory.getSamlService(), values);
            }
            throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
        }

        private Struct struct(HttpServletRequest request) {
            Struct struct = new Struct();
            request.getParameterMap().forEach((k, v) -> put(struct, k.toUpperCase(), literal(v[0])));
            return struct;
        }

        private void print(PrintWriter out, Object result) throws Exception {
            if (result instanceof Map) {
                for (Map.Entry entry : ((Map<?, ?>) result).entrySet()) {
                    out.println(entry.getKey() + "=" + entry.getValue());
                }
            } else if (result != null && result.getClass().getName().startsWith("coldfusion.saml.")) {
                for (PropertyDescriptor p : Introspector.getBeanInfo(result.getClass(), Object.class).getPropertyDescriptors()) {
                    out.println(p.getName() + "=" + p.getReadMethod().invoke(result));
                }
            } else if (result != null) {
                out.println(result);
            }
        }

        private void printException(PrintWriter out, Throwable t) {
            out.println(t.getClass().getName());
            for (Field field : t.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        out.println(field.getName() + "=" + field.get(t));
                    } catch (IllegalAccessException e) {
                        out.println(field.getName());
                    }
                }
            }
            if (t.getCause() != null) {
                out.println("cause=" + t.getCause());
            }
        }
    }
}
