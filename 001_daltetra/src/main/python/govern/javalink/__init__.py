"""Link between the server's JVM and its Python kernels (see govern.javalink.server)."""
