/*
 * Stand-in for the LogVar danmaku API server package (its danmu_api/server.js), which the app
 * downloads and runs with Node.js. It is not that program: a small Node HTTP server, written for
 * this project, that answers the requests LogVarRuntime makes from the data it is given in
 * data.json beside it (or the file named by LOGVAR_DATA):
 *   {"animes": [{"animeId", "animeTitle", "episodes": [{"episodeId", "episodeTitle", "episodeNumber",
 *     "comments": [{"p": "seconds,mode,color", "m": "text"}]}]}]}
 * It listens on 127.0.0.1:PORT (default 9321) under /TOKEN (default 87654321) and serves
 * GET /TOKEN, GET api/v2/search/anime?keyword=, GET api/v2/bangumi/:animeId,
 * POST api/v2/match {"fileName": "title S01E02"} and GET api/v2/comment/:episodeId.
 */
const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(process.env.LOGVAR_DATA || path.join(__dirname, 'data.json'), 'utf8'));
const token = process.env.TOKEN || '87654321';
const episodes = data.animes.flatMap(anime => anime.episodes.map(episode => ({ anime, episode })));
const ok = body => [200, { errorCode: 0, success: true, errorMessage: '', ...body }];
const fail = (code, message) => [code, { errorCode: code, success: false, errorMessage: message }];
const brief = e => ({ episodeId: e.episodeId, episodeTitle: e.episodeTitle, episodeNumber: e.episodeNumber });

function answer(method, url, body) {
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  if (parts.shift() !== token) return fail(401, 'token 无效');
  const route = parts.join('/');
  if (!route) return ok({ name: 'LogVar stand-in' });
  if (route === 'api/v2/search/anime') {
    const keyword = url.searchParams.get('keyword') || '';
    return ok({ animes: data.animes.filter(a => a.animeTitle.includes(keyword))
      .map(a => ({ animeId: a.animeId, animeTitle: a.animeTitle, episodeCount: a.episodes.length })) });
  }
  if (parts[2] === 'bangumi' && parts.length === 4) {
    const a = data.animes.find(x => String(x.animeId) === parts[3]);
    return a ? ok({ bangumi: { animeId: a.animeId, animeTitle: a.animeTitle, episodes: a.episodes.map(brief) } }) : fail(404, '未找到作品');
  }
  if (route === 'api/v2/match' && method === 'POST') {
    const name = String(JSON.parse(body || '{}').fileName || '');
    const se = name.match(/^(.*?)\s*S\d+E(\d+)$/i);
    const title = (se ? se[1] : name).trim();
    const number = se ? Number(se[2]) : 1;
    const matches = episodes.filter(x => x.anime.animeTitle.includes(title) && Number(x.episode.episodeNumber) === number)
      .map(x => ({ animeId: x.anime.animeId, animeTitle: x.anime.animeTitle, ...brief(x.episode) }));
    return ok({ isMatched: matches.length > 0, matches });
  }
  if (parts[2] === 'comment' && parts.length === 4) {
    const x = episodes.find(x => String(x.episode.episodeId) === parts[3]);
    if (!x) return fail(404, '未找到剧集');
    return ok({ count: x.episode.comments.length, comments: x.episode.comments.map((c, i) => ({ cid: i + 1, p: c.p, m: c.m })) });
  }
  return fail(404, '未知接口');
}

http.createServer((req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', chunk => { body += chunk; });
  req.on('end', () => {
    let reply;
    try { reply = answer(req.method, new URL(req.url, 'http://127.0.0.1'), body); } catch (e) { reply = fail(400, String(e.message)); }
    res.writeHead(reply[0], { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(reply[1]));
  });
}).listen(Number(process.env.PORT || 9321), '127.0.0.1', () => console.log('LogVar stand-in on port ' + (process.env.PORT || 9321)));
