/*
 * STAND-IN, NOT THE REAL SERVICE: the Socket.IO chat server that the app's push-to-talk channel chat
 * (PttChatSocketService) and SOS incident chat (SosChatSocketService) talk to, at the organisation's
 * LiveChatUrl2 (handed to the app as the registration's liveChatSocketUrl2). Built on the served
 * socket.io package (Socket.IO v4, the protocol of the app's io.socket client 2.1.1).
 *
 * It works on the responder stand-in's data folder (--data), as the real chat server shares the responder
 * server's store: a connection's token (query "token" or "Authorization: Bearer") must be a session of
 * its state.json, whose user sends; each message sent is appended to <data>/chat-messages.jsonl, where
 * the responder stand-in's history call (Chat/<type>/<id>) reads it; when that file is missing it starts
 * from seed-messages.json. Events:
 *   message:send {orgId, group: {entityType, entityId} | entityType, entityId, payload, payloadType, sourceType}
 *       stored as the app's ChatMessage and relayed as "message:new" to the channel's members (a seed group's
 *       Members, an ad-hoc group's members) and to the sockets that joined its room; acked with its id and time
 *   room:join (entityId, entityType, app, limit)   joins the room of that entity (the SOS incident chat)
 *   leaveChat                                       leaves the joined rooms
 * Run: stubs/chat-server/run.sh [--port 8470] [--data DIR]; it listens on the loopback address only.
 */
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

let port = 8470;
let data = path.join(__dirname, '..', 'responder-server', 'responder-data');
let seed = path.join(__dirname, 'seed-messages.json');
for (let i = 2; i < process.argv.length; i++) {
  const a = process.argv[i];
  if (a === '--port') port = Number(process.argv[++i]);
  else if (a === '--data') data = process.argv[++i];
  else if (a === '--seed') seed = process.argv[++i];
  else throw new Error('unknown argument ' + a);
}
const store = path.join(data, 'chat-messages.jsonl');
fs.mkdirSync(data, { recursive: true });
if (!fs.existsSync(store)) {
  fs.writeFileSync(store, JSON.parse(fs.readFileSync(seed, 'utf8')).messages.map((m) => JSON.stringify(m) + '\n').join(''));
}

function state() {
  return JSON.parse(fs.readFileSync(path.join(data, 'state.json'), 'utf8'));
}

/** The user whose session the token is, or null. */
function userOf(token) {
  const s = state();
  const session = (s.Sessions || []).find((x) => x.Token === token);
  return session ? (s.Users || []).find((u) => u.UserId === session.UserId) || null : null;
}

/** The user ids of the channel's members: a seed group of the organisation or an ad-hoc group. */
function members(orgId, type, id) {
  const s = state();
  if (type.toLowerCase() === 'department') {
    const org = (s.Organizations || []).find((o) => o.OrganizationId === orgId) || {};
    const g = (org.Groups || []).find((x) => String(x.GroupId) === id);
    return g ? g.Members : [];
  }
  const g = (s.PttGroups || []).find((x) => x.organizationId === orgId && String(x.entityId) === id);
  return g ? g.members : [];
}

const server = http.createServer();
const io = new Server(server);

io.use((socket, next) => {
  const auth = socket.handshake.headers.authorization || '';
  const token = socket.handshake.query.token || auth.replace(/^Bearer\s+/i, '');
  const user = token ? userOf(String(token).trim()) : null;
  if (!user) return next(new Error('unauthorized'));
  socket.data.user = user;
  next();
});

io.on('connection', (socket) => {
  const user = socket.data.user;
  console.log(`connected ${socket.id} user ${user.UserId}`);
  socket.join('user:' + user.UserId);

  socket.on('room:join', (entityId, entityType, ...rest) => {
    const room = `${entityType}:${entityId}`;
    socket.join(room);
    console.log(`room:join ${room} user ${user.UserId}`);
    const ack = rest.find((x) => typeof x === 'function');
    if (ack) ack({ room });
  });

  socket.on('leaveChat', () => {
    for (const room of socket.rooms) if (room !== socket.id && !room.startsWith('user:')) socket.leave(room);
  });

  socket.on('message:send', (sent, ack) => {
    const body = typeof sent === 'string' ? JSON.parse(sent) : sent || {};
    const group = body.group || { entityType: body.entityType, entityId: body.entityId };
    const type = String(group.entityType || '');
    const id = String(group.entityId || '');
    const message = {
      organizationId: user.OrganizationId,
      user: { mobileUserId: user.UserId, userDisplayName: `${user.FirstName} ${user.LastName}`.trim(), userName: user.UserName },
      time: new Date().toISOString(),
      group: { entityType: type, entityId: id },
      broadCastToClients: true,
      commandSourceType: body.sourceType ?? body.commandSourceType ?? 0,
      messageId: crypto.randomUUID(),
      externalUserId: String(user.UserId),
      payloadType: body.payloadType || 'text',
      payload: typeof body.payload === 'string' ? { text: body.payload } : body.payload || {},
    };
    fs.appendFileSync(store, JSON.stringify(message) + '\n');
    console.log(`message:send ${type}/${id} user ${user.UserId} ${message.messageId}`);
    const rooms = members(user.OrganizationId, type, id).map((m) => 'user:' + m).concat(`${type}:${id}`);
    io.to(rooms).emit('message:new', message);
    if (typeof ack === 'function') ack({ messageId: message.messageId, time: message.time });
  });
});

server.listen(port, '127.0.0.1', () => console.log(`chat stand-in listening on http://127.0.0.1:${port} (data ${path.resolve(data)})`));
