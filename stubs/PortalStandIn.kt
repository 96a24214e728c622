// Stand-in for the portal server, which can't be had here: a small HTTP server on 127.0.0.1 that keeps
// users, tokens, orders, services and trials in memory and computes every reply from them; a tracking
// code that another order already carries is refused. Plans, the bank card and coupons (percent off)
// come from the JSON file it is given (portal-sample.json). The portal's staff approve or reject an
// order with its own call, POST /admin/order/{id}/approve or /reject; approval creates the user's
// service, whose sub_url serves the subscription.
package com.belvetec.ang.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import java.util.UUID

class PortalStandIn(configFile: File) {
    private class User(val id: Int, val username: String, val password: String, val phone: String, var hasTrial: Boolean = false)
    private class Service(val id: Int, val user: User, val title: String, val totalGb: Double, val expiry: Long, val key: String = UUID.randomUUID().toString())
    private class Order(val id: Int, val user: User, val plan: JsonObject, val amount: Long, val createdAt: String) {
        var status = "pending"
        var code: String? = null
        var service: Service? = null
    }

    private val gson = Gson()
    private val config = gson.fromJson(configFile.readText(), JsonObject::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val orders = mutableListOf<Order>()
    private val services = mutableListOf<Service>()
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): PortalStandIn = apply {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val path = exchange.requestURI.path
        val service = services.find { path == "/sub/${it.key}" }
        val (status, reply) = if (service != null) {
            val gib = 1024L * 1024 * 1024
            exchange.responseHeaders.add("subscription-userinfo", "upload=0; download=0; total=${(service.totalGb * gib).toLong()}; expire=${service.expiry}")
            200 to Base64.getEncoder().encodeToString(links(service).joinToString("\n").toByteArray())
        } else {
            val (code, json) = route(exchange.requestMethod + " " + path, body, user)
            exchange.responseHeaders.add("Content-Type", "application/json")
            code to gson.toJson(json)
        }
        val bytes = reply.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, body: JsonObject, user: User?): Pair<Int, Any> {
        fun field(name: String) = body[name]?.asString?.trim().orEmpty()
        val id = call.split('/').firstNotNullOfOrNull { it.toIntOrNull() }
        val order = orders.find { it.id == id }
        return when {
            call == "POST /api/portal/auth/login" -> users.find { it.username == field("username") }
                ?.let { if (it.password == field("password")) session(it) else detail(401, "Wrong password") }
                ?: detail(404, "No such user")
            call == "POST /api/portal/auth/quick-login" -> users.find { it.phone == field("phone") }?.let(::session)
                ?: detail(404, "No account has this phone number")
            call == "POST /api/portal/auth/register" -> if (users.any { it.username == field("username") }) {
                detail(409, "This username is taken")
            } else {
                session(User(users.size + 1, field("username"), field("password"), field("phone")).also(users::add))
            }
            call == "GET /api/portal/plans" -> 200 to mapOf("plans" to config["plans"])
            call == "GET /api/portal/bank-card" -> 200 to mapOf("card" to config["card"])
            call.matches(Regex("GET /api/portal/order/\\d+/status")) -> order?.let {
                200 to mapOf("status" to it.status, "sub_url" to it.service?.let(::subUrl))
            } ?: detail(404, "No such order")
            call.matches(Regex("POST /admin/order/\\d+/(approve|reject)")) -> order?.let {
                if (call.endsWith("approve")) {
                    val plan = it.plan
                    val days = plan["duration_days"].asLong
                    val expiry = if (days == 0L) 0L else Instant.now().epochSecond + days * 86400
                    it.service = Service(services.size + 1, it.user, plan["title"].asString, plan["traffic_gb"].asDouble, expiry).also(services::add)
                }
                it.status = if (call.endsWith("approve")) "approved" else "rejected"
                200 to mapOf("status" to it.status)
            } ?: detail(404, "No such order")
            user == null -> detail(401, "Missing or wrong token")
            call == "GET /api/portal/my/profile" -> 200 to mapOf(
                "user" to userJson(user),
                "services" to services.filter { it.user == user }.map {
                    mapOf(
                        "id" to it.id, "plan_title" to it.title, "total_gb" to it.totalGb, "used_gb" to 0.0,
                        "remaining_gb" to it.totalGb, "expiry_time" to it.expiry, "sub_url" to subUrl(it), "all_links" to links(it)
                    )
                },
                "orders" to orders.filter { it.user == user && it.status in listOf("pending", "awaiting_approval") }.map {
                    mapOf(
                        "id" to it.id, "plan_title" to it.plan["title"].asString, "amount" to it.amount,
                        "status" to it.status, "transaction_code" to it.code, "created_at" to it.createdAt
                    )
                }
            )
            call == "POST /api/portal/my/order" -> {
                val plan = config["plans"].asJsonArray.map { it.asJsonObject }.find { it["id"].asString == field("plan_id") }
                val coupon = field("coupon_code")
                val percent = if (coupon.isEmpty()) 0L else config["coupons"].asJsonObject[coupon]?.asLong
                when {
                    plan == null -> detail(404, "No such plan")
                    percent == null -> detail(400, "Unknown coupon code")
                    else -> {
                        val created = Order(orders.size + 1, user, plan, plan["price"].asLong * (100 - percent) / 100, Instant.now().toString())
                        orders.add(created)
                        200 to mapOf("order_id" to created.id, "amount" to created.amount)
                    }
                }
            }
            call.matches(Regex("POST /api/portal/my/order/\\d+/submit-code")) -> order?.takeIf { it.user == user }?.let {
                if (orders.any { other -> other !== it && other.code == field("transaction_code") }) {
                    detail(409, "This tracking code was already used")
                } else {
                    it.code = field("transaction_code")
                    it.status = "awaiting_approval"
                    200 to mapOf("status" to it.status)
                }
            } ?: detail(404, "No such order")
            call == "POST /api/portal/my/trial" -> if (user.hasTrial) {
                detail(403, "The free trial was already used")
            } else {
                user.hasTrial = true
                val expiry = Instant.now().epochSecond + 86400
                200 to mapOf("sub_url" to subUrl(Service(services.size + 1, user, "Trial", 1.0, expiry).also(services::add)))
            }
            else -> detail(404, "Not found")
        }
    }

    private fun session(user: User): Pair<Int, Any> {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return 200 to mapOf("token" to token, "user" to userJson(user))
    }

    private fun userJson(user: User) =
        mapOf("id" to user.id, "username" to user.username, "phone" to user.phone, "balance" to 0, "has_trial" to user.hasTrial)

    private fun detail(status: Int, text: String): Pair<Int, Any> = status to mapOf("detail" to text)

    private fun subUrl(service: Service) = "$base/sub/${service.key}"

    /** Two servers a service, each a share link named by its '#' part. */
    private fun links(service: Service) = (1..2).map {
        val uuid = UUID.nameUUIDFromBytes("${service.key}-$it".toByteArray())
        "vless://$uuid@node$it.example:443?security=tls&type=tcp#" + URLEncoder.encode("${service.title} $it", "UTF-8").replace("+", "%20")
    }
}
