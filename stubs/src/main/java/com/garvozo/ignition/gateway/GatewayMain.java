/*
 * Stand-in for the Ignition gateway, the host program that loads this project's modules. It does only the host's
 * part: loads the module hooks named in the data folder's modules.txt, gives them a GatewayContext, runs their record
 * migration strategies on legacy-records.json, calls setup then startup, mounts their route handlers on an HTTP
 * server on localhost, registers their script modules in a Jython script manager per scope and runs script files.
 * The client (C) and designer (D) hooks run in the same process; their RPC calls reach the gateway hooks' handlers.
 */
package com.garvozo.ignition.gateway;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.dataroutes.RouteMounter;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.MemoryPersistence;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.SystemManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.services.ModuleService;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.vision.api.client.AbstractClientModuleHook;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewayMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayMain.class);

    private static final String BIND_ADDRESS = "127.0.0.1";

    private GatewayMain() {
    }

    /**
     * {@code <data-folder> [[G|C|D:]script.py ...]}: starts the gateway on the data folder and runs the scripts, in the
     * gateway scope unless a client (C:) or designer (D:) scope is named. Settings
     * come from the data folder's gateway.properties; system properties of the same name override them.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GatewayMain <data-folder> [script.py ...]");
            System.exit(2);
        }
        Gateway gateway = start(Path.of(args[0]), System.getProperties());
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::close));
        LOGGER.info("Gateway running: OPC UA opc.tcp://{}:{}, HTTP http://{}:{}/data/",
            BIND_ADDRESS, gateway.getOpcUaPort(), BIND_ADDRESS, gateway.getHttpPort());
        for (int i = 1; i < args.length; i++) {
            String[] script = args[i].matches("[GCD]:.*") ? args[i].split(":", 2) : new String[] {"G", args[i]};
            gateway.runScript(script[0], Path.of(script[1]));
        }
        Thread.currentThread().join();
    }

    /**
     * Start a gateway on {@code dataFolder}; {@code overrides} replace settings of its gateway.properties.
     */
    public static Gateway start(Path dataFolder, Properties overrides) throws Exception {
        Properties settings = new Properties();
        Path propertiesFile = dataFolder.resolve("gateway.properties");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                settings.load(reader);
            }
        }
        for (String name : List.of("opcua.port", "http.port")) {
            if (overrides.getProperty(name) != null) {
                settings.setProperty(name, overrides.getProperty(name));
            }
        }
        Gateway gateway = new Gateway(dataFolder, settings);
        try {
            gateway.start();
        } catch (Exception e) {
            gateway.close();
            throw e;
        }
        return gateway;
    }

    /**
     * A module named in modules.txt: its id, scope (G, C or D) and hook.
     */
    public record Module(String id, String scope, Object hook) implements GatewayModule {

        @Override
        public GatewayModuleHook getHook() {
            return hook instanceof GatewayModuleHook gatewayHook ? gatewayHook : null;
        }
    }

    public static final class Gateway implements AutoCloseable {

        private final Path dataFolder;
        private final Properties settings;
        private final Map<String, Module> modules = new LinkedHashMap<>();
        private final List<Module> clientAndDesignerModules = new ArrayList<>();
        private final Map<String, ScriptManager> scriptManagers = Map.of(
            "G", new ScriptManager(), "C", new ScriptManager(), "D", new ScriptManager());
        private final LicenseManager licenseManager = new LicenseManager();
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
            Thread thread = new Thread(r, "gateway-execution");
            thread.setDaemon(true);
            return thread;
        });
        private final Context context;
        private final List<Route> routes = new CopyOnWriteArrayList<>();
        private Server httpServer;

        private Gateway(Path dataFolder, Properties settings) {
            this.dataFolder = dataFolder;
            this.settings = settings;
            this.context = new Context();
        }

        private void start() throws Exception {
            for (String line : Files.readAllLines(dataFolder.resolve("modules.txt"))) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3 && !parts[0].startsWith("#")) {
                    Module module = new Module(parts[0], parts[1], newHook(parts[2]));
                    if ("G".equals(module.scope())) {
                        modules.put(module.id(), module);
                    } else {
                        clientAndDesignerModules.add(module);
                    }
                }
            }

            List<Module> gatewayModules = modules.values().stream().filter(m -> m.getHook() != null).toList();
            for (Module module : gatewayModules) {
                module.getHook().setup(context);
            }
            migrateLegacyRecords(gatewayModules);
            for (Module module : gatewayModules) {
                module.getHook().startup(licenseManager.getLicenseState(module.id()));
                module.getHook().initializeScriptManager(scriptManagers.get("G"));
                module.getHook().getRpcImplementation()
                    .ifPresent(rpc -> GatewayConnection.registerRpcImplementation(module.id(), rpc));
            }
            for (Module module : clientAndDesignerModules) {
                if (module.hook() instanceof AbstractClientModuleHook client) {
                    client.initializeScriptManager(scriptManagers.get("C"));
                } else if (module.hook() instanceof AbstractDesignerModuleHook designer) {
                    designer.initializeScriptManager(scriptManagers.get("D"));
                }
            }

            httpServer = new Server(new InetSocketAddress(BIND_ADDRESS, Integer.parseInt(settings.getProperty("http.port", "8088"))));
            ServletContextHandler handler = new ServletContextHandler();
            handler.addServlet(new ServletHolder(new RoutesServlet()), "/*");
            httpServer.setHandler(handler);
            for (Module module : gatewayModules) {
                String alias = module.getHook() instanceof AbstractGatewayModuleHook hook
                    ? hook.getMountPathAlias().orElse(module.id()) : module.id();
                module.getHook().mountRouteHandlers(path -> new Route("/data/" + alias + path));
            }
            httpServer.start();
        }

        private static Object newHook(String className) throws Exception {
            Class<?> hookClass = Class.forName(className);
            try {
                // a Kotlin object
                return hookClass.getField("INSTANCE").get(null);
            } catch (NoSuchFieldException e) {
                return hookClass.getConstructor().newInstance();
            }
        }

        /**
         * Turn the legacy settings records of legacy-records.json into device resources, once.
         */
        private void migrateLegacyRecords(List<Module> gatewayModules) throws IOException {
            Path recordsFile = dataFolder.resolve("legacy-records.json");
            if (!Files.exists(recordsFile)) {
                return;
            }
            Map<String, List<Map<String, Object>>> tables = new Gson().fromJson(Files.readString(recordsFile),
                new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
            Gson gson = new GsonBuilder().setPrettyPrinting().create();

            for (Module module : gatewayModules) {
                for (IdbMigrationStrategy strategy : module.getHook().getRecordMigrationStrategies()) {
                    if (strategy instanceof ExtensionPointRecordMigrationStrategy recordStrategy) {
                        for (Map.Entry<String, JsonObject> resource : recordStrategy.migrate(tables).entrySet()) {
                            Path folder = dataFolder.resolve("devices").resolve(resource.getKey());
                            Files.createDirectories(folder);
                            Files.writeString(folder.resolve("config.json"), gson.toJson(resource.getValue()));
                            for (var data : recordStrategy.getMigratedData(resource.getKey()).entrySet()) {
                                Files.write(folder.resolve(data.getKey()), data.getValue().getBytes());
                            }
                            LOGGER.info("Migrated legacy device '{}'", resource.getKey());
                        }
                    }
                }
            }
            Files.move(recordsFile, dataFolder.resolve("legacy-records.json.migrated"));
        }

        /**
         * Run a script file in the script manager of a scope: G, C or D.
         */
        public void runScript(String scope, Path script) {
            scriptManagers.get(scope).runScript(script);
        }

        public int getOpcUaPort() {
            return Integer.parseInt(settings.getProperty("opcua.port", "62541"));
        }

        public int getHttpPort() {
            return ((ServerConnector) httpServer.getConnectors()[0]).getLocalPort();
        }

        public GatewayContext getContext() {
            return context;
        }

        @Override
        public void close() {
            List<Module> started = new ArrayList<>(modules.values());
            java.util.Collections.reverse(started);
            for (Module module : started) {
                if (module.getHook() != null) {
                    try {
                        module.getHook().shutdown();
                    } catch (Exception e) {
                        LOGGER.warn("Module {} failed to shut down", module.id(), e);
                    }
                }
            }
            try {
                if (httpServer != null) {
                    httpServer.stop();
                }
            } catch (Exception e) {
                LOGGER.warn("HTTP server failed to stop", e);
            }
            licenseManager.shutdown();
            executor.shutdownNow();
        }

        /**
         * A route a module mounted: path segments, ":name" segments being parameters.
         */
        private final class Route implements RouteMounter {

            private final String[] segments;
            private HttpMethod method = HttpMethod.GET;
            private String contentType = "text/plain";
            private RouteHandler handler;

            private Route(String path) {
                this.segments = path.split("/");
            }

            @Override
            public RouteMounter handler(RouteHandler handler) {
                this.handler = handler;
                return this;
            }

            @Override
            public RouteMounter type(String contentType) {
                this.contentType = contentType;
                return this;
            }

            @Override
            public RouteMounter method(HttpMethod method) {
                this.method = method;
                return this;
            }

            @Override
            public RouteMounter nocache() {
                return this;
            }

            @Override
            public RouteMounter requirePermission(PermissionType permission) {
                return this;
            }

            @Override
            public RouteMounter restrict(RouteAccessControl accessControl) {
                return this;
            }

            @Override
            public void mount() {
                routes.add(this);
            }

            private Map<String, String> match(String httpMethod, String path) {
                String[] parts = path.split("/");
                if (!method.name().equals(httpMethod) || parts.length != segments.length) {
                    return null;
                }
                Map<String, String> parameters = new HashMap<>();
                for (int i = 0; i < parts.length; i++) {
                    if (segments[i].startsWith(":")) {
                        parameters.put(segments[i].substring(1),
                            java.net.URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
                    } else if (!segments[i].equals(parts[i])) {
                        return null;
                    }
                }
                return parameters;
            }
        }

        private final class RoutesServlet extends HttpServlet {

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                for (Route route : routes) {
                    Map<String, String> parameters = route.match(request.getMethod(), request.getRequestURI());
                    if (parameters != null) {
                        response.setContentType(route.contentType);
                        response.setHeader("Cache-Control", "no-cache");
                        try {
                            Object body = route.handler.handle(new RequestContext() {
                                @Override
                                public String getParameter(String name) {
                                    return parameters.containsKey(name) ? parameters.get(name) : request.getParameter(name);
                                }

                                @Override
                                public HttpServletRequest getRequest() {
                                    return request;
                                }
                            }, response);
                            if (body instanceof byte[] bytes) {
                                response.getOutputStream().write(bytes);
                            } else if (body instanceof InputStream in) {
                                in.transferTo(response.getOutputStream());
                            } else if (body != null) {
                                response.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                            }
                        } catch (Exception e) {
                            LOGGER.warn("Route {} failed", request.getRequestURI(), e);
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                        }
                        return;
                    }
                }
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        /**
         * The services, managers and settings the gateway gives its modules.
         */
        private final class Context implements GatewayContext {

            private final MetricRegistry metricRegistry = new MetricRegistry();
            private final WebResourceManager webResourceManager = new WebResourceManager();
            private final PersistenceInterface persistence = new MemoryPersistence();
            private final PersistenceInterface localPersistence = new MemoryPersistence();
            private final SystemManager systemManager = new SystemManager(dataFolder.toFile(), settings);
            private final Map<Class<?>, ModuleService> services = new ConcurrentHashMap<>();
            private final Map<Class<?>, List<ModuleServiceConsumer>> consumers = new ConcurrentHashMap<>();
            private final Map<String, ScheduledFuture<?>> periodic = new ConcurrentHashMap<>();

            private final RedundancyState activeState = () -> ActivityLevel.Active;

            @Override
            public ModuleManager getModuleManager() {
                return modules::get;
            }

            @Override
            public ModuleServicesManager getModuleServicesManager() {
                return new ModuleServicesManager() {
                    @Override
                    public void subscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer) {
                        consumers.computeIfAbsent(serviceClass, c -> new CopyOnWriteArrayList<>()).add(consumer);
                        if (services.containsKey(serviceClass)) {
                            consumer.serviceReady(serviceClass);
                        }
                    }

                    @Override
                    public void unsubscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer) {
                        consumers.getOrDefault(serviceClass, List.of()).remove(consumer);
                    }

                    @Override
                    public <T extends ModuleService> T getService(Class<T> serviceClass) {
                        return serviceClass.cast(services.get(serviceClass));
                    }

                    @Override
                    public <T extends ModuleService> void registerService(Class<T> serviceClass, T service) {
                        services.put(serviceClass, service);
                        consumers.getOrDefault(serviceClass, List.of()).forEach(c -> c.serviceReady(serviceClass));
                    }

                    @Override
                    public void unregisterService(Class<? extends ModuleService> serviceClass) {
                        services.remove(serviceClass);
                        consumers.getOrDefault(serviceClass, List.of()).forEach(c -> c.serviceShutdown(serviceClass));
                    }
                };
            }

            @Override
            public RedundancyManager getRedundancyManager() {
                // a single gateway, always Active; its state never changes
                return new RedundancyManager() {
                    @Override
                    public RedundancyState getCurrentState() {
                        return activeState;
                    }

                    @Override
                    public void addRedundancyStateListener(RedundancyStateListener listener) {
                    }

                    @Override
                    public void removeRedundancyStateListener(RedundancyStateListener listener) {
                    }
                };
            }

            @Override
            public ExecutionManager getExecutionManager() {
                return new ExecutionManager() {
                    @Override
                    public void executeOnce(Runnable command) {
                        executor.execute(command);
                    }

                    @Override
                    public void register(String owner, String name, Runnable command, int rate, TimeUnit unit) {
                        unRegister(owner, name);
                        periodic.put(owner + "/" + name, executor.scheduleAtFixedRate(command, rate, rate, unit));
                    }

                    @Override
                    public void unRegister(String owner, String name) {
                        Optional.ofNullable(periodic.remove(owner + "/" + name)).ifPresent(f -> f.cancel(false));
                    }
                };
            }

            @Override
            public MetricRegistry getMetricRegistry() {
                return metricRegistry;
            }

            @Override
            public PersistenceInterface getPersistenceInterface() {
                return persistence;
            }

            @Override
            public SchemaUpdater getSchemaUpdater() {
                // the in-memory persistence needs no tables
                return metas -> { };
            }

            @Override
            public LicenseManager getLicenseManager() {
                return licenseManager;
            }

            @Override
            public WebResourceManager getWebResourceManager() {
                return webResourceManager;
            }

            @Override
            public PersistenceInterface getLocalPersistenceInterface() {
                return localPersistence;
            }

            @Override
            public SystemManager getSystemManager() {
                return systemManager;
            }
        }
    }
}
